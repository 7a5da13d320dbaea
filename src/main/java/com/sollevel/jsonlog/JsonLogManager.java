/*
 * Decides, through event-bus subscribers, when JSON logs are collected and when a background
 * upload starts. The constructor reads the battery threshold and subscribes the upload-request and
 * force-collect listeners. It then picks a listener set by activation state: activated apps watch
 * connection progress, while others watch connectivity and provisioning until a successful
 * provision switches them over. Wi-Fi connection failures collect connection logs, and a connect
 * uploads when getUploadTriggerState is nonzero. Otherwise a battery listener waits for charging.
 * Each listener field holds the one live subscriber of its kind, so the connectivity,
 * connection-progress and battery register methods unsubscribe the previous one first.
 */
package com.sollevel.jsonlog;

import android.content.Context;

import com.sollevel.AppResources;
import com.sollevel.activation.ConnectionSource;
import com.sollevel.activation.ConnectionStatus;
import com.sollevel.activation.NetworkType;
import com.sollevel.bus.EventCenter;
import com.sollevel.conn.status.LoginStatus;
import com.sollevel.conn.util.NetworkUtil;
import com.sollevel.conn.wlan.WifiNetwork;
import com.sollevel.config.ApplicationPrefs;
import com.sollevel.events.OMBatteryStatusEvent;
import com.sollevel.events.OMConnectionProgressEvent;
import com.sollevel.events.OMConnectivityEvent;
import com.sollevel.events.OMForceCollectLogsEvent;
import com.sollevel.events.OMProvisionEvent;
import com.sollevel.events.OMUploadLogsEvent;
import com.sollevel.jsonlog.activation.ActivationLog;
import com.sollevel.jsonlog.connection.ConnectionLog;
import com.sollevel.oaa.storage.SessionUtils;
import com.sollevel.policy.CMPolicyManager;
import com.sollevel.provision.ProvisionManager.ProvisionResult;
import com.sollevel.provision.ProvisionManager.ProvisionState;
import com.sollevel.subscriber.EventSubscriber;
import com.sollevel.util.BatteryMonitor;
import com.sollevel.util.BatteryState;
import com.sollevel.util.NamedThread;

import java.util.List;

public class JsonLogManager
{
	private Context context = null;
	private JsonLogUploader logUploader = null;
	private ConnectionProgressReceiver connectionProgressListener = null;
	private ConnectivityReceiver connectivityListener = null;
	private ProvisionEventReceiver provisionListener = null;
	private BatteryStatusListener batteryStatusListener = null;
	private ForceCollectLogsReceiver forceCollectListener = null;

	/**
	 * Percentage the battery must strictly exceed for an upload while not charging. It is parsed
	 * from a string resource in the constructor, which throws NumberFormatException if the
	 * resource is not a number.
	 */
	private float batteryThreshold;

	private final static String TAG = "SMC.JsonLogManager";
	private class UploadLogsListener extends EventSubscriber<OMUploadLogsEvent>
	{
		@Override
		public void onEvent(OMUploadLogsEvent event)
		{
			// The current trigger state is passed as is, including 0.
			logUploader.startUploadInBackground(getUploadTriggerState());
		}
	}

	private class ConnectionProgressReceiver extends EventSubscriber<OMConnectionProgressEvent>
	{
		/**
		 * Status codes listed here make a failure collectable even on a network that is not
		 * identified.
		 */
		private boolean isConnectionErrorCode(int errorCode)
		{
			switch (errorCode) {
				case 17103:
				case 17105:
				case 17300:
				case 18100:
					return true;

				default:
					return false;
			}
		}

		private boolean isUserOrAutoConnection(ConnectionSource mode)
		{
			return mode == ConnectionSource.USER_CONN || mode == ConnectionSource.AUTO_CONN;
		}

		private void collectLogIfNeeded(OMConnectionProgressEvent event, WifiNetwork network)
		{
			// Logs are collected only when the network is identified or the status code is one of
			// the listed ones, so other failures on unidentified networks produce nothing.
			if ((network.isIpassIdentifiedNetwork()) || isConnectionErrorCode(event.getStatusCode()))
				ConnectionLog.collectLog(
						network.getSSID(),
						network.getBSSID(),
						event.getAccumulator(),
						event.getStatus(),
						event.getStatusCode());
		}

		public void onEvent(OMConnectionProgressEvent event)
		{
			if(event.getNetworkType() == NetworkType.WIFI)
			{
				ConnectionStatus status = event.getStatus();
				ConnectionSource connectionMode = event.getConnectionMode();

				WifiNetwork network = (WifiNetwork)event.getNetwork();

				// This check runs before the switch, so a skip-listed code suppresses everything
				// below, including the upload on CONNECTED and changes to the battery listener.
				if (!isErrorCodeLoggable(event.getStatusCode())) {
					ConnectionLog.info(TAG, "Error Code ", event.getStatusCode(), " present in the skip list of GlobalCMPolicy."
							+ "Not generating logs");
               		return;
           		}
				switch (status) {

					case CONNECTED: {
						// Maintenance runs on every Wi-Fi connect, before the upload decision and
						// whatever the network type.
						JsonLogCollector.getInstance(context).performMaintenance();
						if (network.isIpassIdentifiedNetwork()) {
							// identified networks upload only for open-access accounts
							if (SessionUtils.isOpenAccess(network.getCurrentAuthRecord())) {
								int triggerState = getUploadTriggerState();
								// A nonzero state uploads now and drops any pending battery wait.
								// A zero state subscribes for battery events instead, so the
								// upload starts once charging begins. Example: threshold 50, not
								// charging, 40% gives 0 and registers the listener.
								if ( triggerState != 0) {
									unregisterBatteryStatusListener();
									logUploader.startUploadInBackground(triggerState);
								} else {
									registerBatteryStatusListener();
								}
							}
						} else {
							int triggerState = getUploadTriggerState();
							if ( triggerState != 0) {
                                unregisterBatteryStatusListener();
								logUploader.startUploadInBackground(triggerState);
							} else {
								registerBatteryStatusListener();
							}
						}
						break;
					}

					case CONNECTION_FAILED:
					case ASSOCIATION_FAILED:
					case IP_CONFIG_FAILED:
						unregisterBatteryStatusListener();
						// For these failure states, only user-started or automatic connections are
						// considered for collection.
						if (isUserOrAutoConnection(connectionMode))
							collectLogIfNeeded(event, network);
						break;

					case LOGIN_SUCCESS: {
						unregisterBatteryStatusListener();
						if (event.getExtras() != null) {
							if (event.getExtras() instanceof LoginStatus) {
								// A successful login is logged only when its failover error list
								// is non-empty, meaning some earlier attempt in the same login
								// failed.
								if (((LoginStatus) event.getExtras()).getFailoverErrorList().size() > 0) {
									collectLogIfNeeded(event, network);
								}
							}
						}
						break;
					}
					case PRE_AUTH_RESULT_ACTION:
					case LOGIN_FAILED:
					case AMION_FAILED:
					case SERVICE_CHECK_EXCEPTION:
						unregisterBatteryStatusListener();
						collectLogIfNeeded(event, network);
						break;

					default:
						// Any other status cancels a pending wait for charging.
						unregisterBatteryStatusListener();
						break;
				}
			}
		}
	}

	/**
	 * Returns false when no CMPolicyManager instance exists, so all connection-progress events are
	 * then dropped. A null skip list makes every code loggable.
	 */
	private boolean isErrorCodeLoggable(int errorCode)
	{
		boolean loggable = false;
		if (CMPolicyManager.getInstance() != null) {
			List<Integer> skipList = CMPolicyManager.getInstance().getLogUploadPolicyErrors();
			/*
			The error code is loggable only when it is not present in the skip list.
			 */
			if (skipList == null || !skipList.contains(errorCode)) {

				loggable = true;

			}
		}
		return loggable;
	}
	private class ConnectivityReceiver extends EventSubscriber<OMConnectivityEvent>
	{
		public void onEvent(OMConnectivityEvent event)
		{
			// Only Wi-Fi connectivity changes start an upload, with the current trigger state.
			if(NetworkUtil.isWiFiType(event.getNetworkType()))
			{
				logUploader.startUploadInBackground(getUploadTriggerState());
			}
		}
	}

	private class ProvisionEventReceiver extends EventSubscriber<OMProvisionEvent>
	{
		public void onEvent(OMProvisionEvent event)
		{
			if (event.getOperationState() == ProvisionState.PROVISION_COMPLETED
					&& event.getResult() == ProvisionResult.SUCCESS) {
				ConnectionLog.info(TAG, String.format("Provision event received. ProvisionOperationState : %s, ProvisionResult : %s",
						event.getOperationState(), event.getResult()));
				// The receiver removes itself after the first successful provision, then swaps the
				// connectivity listener for the connection-progress listener.
				EventCenter.getInstance().unsubscribe(this);
				registerListeners(true);
			}
		}
	}

	private class BatteryStatusListener extends EventSubscriber<OMBatteryStatusEvent>
	{
		public void onEvent(OMBatteryStatusEvent event)
		{
			// Charging events start an upload, while non-charging events are ignored. The listener
			// stays subscribed until a connection-progress event unregisters it.
			if (event.isCharging()) {
				logUploader.startUploadInBackground(getUploadTriggerState());
			}
		}
	}

	private class ForceCollectLogsReceiver extends EventSubscriber<OMForceCollectLogsEvent>
	{
		@Override
		public void onEvent(final OMForceCollectLogsEvent event)
		{
			// Collection runs synchronously on its own thread so the event publisher is not
			// blocked.
			NamedThread collectThread =  new NamedThread(new Runnable()
			{
				@Override
				public void run()
				{
					switch(event.getLogType()) {
						case "activation":
							String reason = event.getReason();
							// The counter is incremented before the transaction id is read. The id
							// is reset only after the synchronous collection has used it.
							ActivationLog.incrementCounter();
							JsonLogCollector.getInstance(context).collectActivationLogsInSync(
									ActivationLog.getTransactionId(), reason);
							ActivationLog.resetTransactionId();
							break;
						case "connection":
							ConnectionLog.incrementCounter();
							JsonLogCollector.getInstance(context).collectConnectionLogsInSync(ConnectionLog.getTransactionId(),
									"", "", null, false);
							ConnectionLog.resetTransactionId();
							break;
						default:
							break;
					}
					// The retry runs after any collection, even for an unknown log type, and
					// receives the event's callback.
					logUploader.retryPendingUploads(event.getLogUploadCallback());
				}
			});
			collectThread.start();
		}

	}

	public JsonLogManager(Context context)
	{
		this.context = context;
		logUploader = JsonLogUploader.getInstance(context);
		batteryThreshold = Float.parseFloat(context.getString(AppResources.StringRes.log_upload_battery_threshold));
		// Only a stored activation state of 2 counts as activated.
		boolean isAppActivated = ApplicationPrefs.getInstance(context).getAppActivatedState() == 2;

		EventCenter.getInstance().subscribe(OMUploadLogsEvent.class, new UploadLogsListener());
		registerListeners(isAppActivated);
		registerForceCollectListener();
	}
	
	private void registerForceCollectListener()
	{
		forceCollectListener = new ForceCollectLogsReceiver();
		EventCenter.getInstance().subscribe(OMForceCollectLogsEvent.class, forceCollectListener);
	}
	
	private void registerListeners(boolean isActivated)
	{
		// Activated apps need only connection-progress events. The rest watch connectivity and
		// wait for provisioning to switch them over.
		if(isActivated) {
			unregisterConnectivityListener();
			registerConnectionProgressListener();
		} else {
			unregisterConnectionProgressListener();
			registerConnectivityListener();
			registerProvisionListener();
		}
	}

	private void registerProvisionListener()
	{
		ConnectionLog.info(TAG, "Registering ProvisionEventReceiver!");
		provisionListener = new ProvisionEventReceiver();
		EventCenter.getInstance().subscribe(OMProvisionEvent.class, provisionListener);
	}

	private void registerConnectivityListener()
	{
		// Dropping any existing subscriber first keeps repeated calls from leaving duplicate
		// subscriptions.
		unregisterConnectivityListener();
		connectivityListener = new ConnectivityReceiver();
		EventCenter.getInstance().subscribe(OMConnectivityEvent.class, connectivityListener);
	}

	private void unregisterConnectivityListener()
	{
		if(connectivityListener != null)
		{
			EventCenter.getInstance().unsubscribe(connectivityListener);
			connectivityListener = null;
		}
	}

	private void registerConnectionProgressListener()
	{
		// Unsubscribing first means registerListeners(true) can run more than once, from the
		// constructor and from the provision receiver, without doubling events.
		unregisterConnectionProgressListener();
		connectionProgressListener = new ConnectionProgressReceiver();
		EventCenter.getInstance().subscribe(OMConnectionProgressEvent.class, connectionProgressListener);
	}

	private void unregisterConnectionProgressListener()
	{
		if(connectionProgressListener != null)
		{
			EventCenter.getInstance().unsubscribe(connectionProgressListener);
			connectionProgressListener = null;
		}
	}

	private void registerBatteryStatusListener()
	{
		// Each zero trigger state on connect re-registers the listener, so there is never more
		// than one battery subscriber.
		unregisterBatteryStatusListener();
		batteryStatusListener = new BatteryStatusListener();
		EventCenter.getInstance().subscribe(OMBatteryStatusEvent.class, batteryStatusListener);
	}

	private void unregisterBatteryStatusListener()
	{
		if (batteryStatusListener != null) {
			EventCenter.getInstance().unsubscribe(batteryStatusListener);
			batteryStatusListener = null;
		}
	}

	// 0: no trigger, 1: charging, 2: battery above threshold
	private int getUploadTriggerState()
	{
		// Charging wins over percentage. For example, with a threshold of 50, charging at 10%
		// gives 1, 80% unplugged gives 2, and exactly 50% unplugged gives 0 because the comparison
		// is strict. A null battery status returns 0 without logging.
		int triggerState = 0;
		BatteryState batteryStatus = BatteryMonitor.getCurrentBatteryStatus();
		if (batteryStatus != null) {
			float batteryPercent = batteryStatus.getBatteryPercent();
			boolean isCharging = batteryStatus.isCharging();

			if (isCharging) {
				triggerState = 1;
			} else if (batteryPercent > batteryThreshold) {
				triggerState = 2;
			}
			ConnectionLog.info(TAG, "BatteryPercent = ", batteryPercent,
					", Charging = ", isCharging);
		}

		return triggerState;

	}
}
