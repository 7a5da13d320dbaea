package com.sollevel.conn.wlan;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;

import com.sollevel.bus.EventCenter;
import com.sollevel.events.OMScreenEvent;
import com.sollevel.events.wifi.OMActiveWiFiScanEndRequestEvent;
import com.sollevel.events.wifi.OMActiveWiFiScanRequestEvent;
import com.sollevel.events.wifi.OMWiFiScanResultEvent;
import com.sollevel.events.wifi.OMWiFiStateChangeEvent;
import com.sollevel.jsonlog.connection.ConnectionLog;
import com.sollevel.osplugin.OsPluginInitializer;
import com.sollevel.subscriber.EventSubscriber;

import java.util.List;

/**
 * Responsible for scheduling wifi scan at the configured interval.
 *
 */
class WifiScanHandler extends Handler
{
	/**
	 * Two delayed messages drive the cycle. With fastPolling an active scan runs every 15 s and no
	 * passive message is scheduled. Otherwise active scans run every 60 s and passive result
	 * broadcasts every 15 s. A positive activeScanIntervalMs overrides the active delay.
	 */
	private static String logTag = "OM.WifiHandler";

	private boolean fastPolling;
	private Context context;

	private ScreenListener screenListener;
	private ActiveScanRequestListener activeScanRequestListener;
	private ActiveScanEndListener activeScanEndListener;

	private long activeScanIntervalMs;

	private final static int ACTIVE_WIFI_SCAN_INTERVAL = 15000; // 15 secs
	private final static int PASSIVE_WIFI_SCAN_INTERVAL = 15000; // 15 secs
	private static final int GURU_TURNDOWN_INTERVAL_I = 60000; //60 seconds
	private static final int POLLING_ACTIVE_SCAN = 0;
	private static final int POLLING_PASSIVE_SCAN = 1;

	public WifiScanHandler(Context c, boolean fastPolling)
	{
		context = c;
		this.fastPolling = fastPolling;
		activeScanIntervalMs = 0;

		screenListener = new ScreenListener();
		activeScanRequestListener = new ActiveScanRequestListener();
		activeScanEndListener = new ActiveScanEndListener();

		// This listener is subscribed for the handler's whole lifetime, and registerEvent and
		// unregisterEvent do not touch it.
		WifiStateListener wifiStateListener = new WifiStateListener();

		EventCenter.getInstance().subscribe(OMWiFiStateChangeEvent.class, wifiStateListener);

		OsPluginInitializer.getInstance(context).registerWifiIntents();

	}

	/**
	 * Broadcast Wifi Scan Result.
	 */
	private void broadcastScanResults()
	{
		List<ScanResult> scanResult = WifiUtil.getsInstance(context)
				.getScanResult();
		if (scanResult != null)
		{
			OMWiFiScanResultEvent wiFiScanEvent = new OMWiFiScanResultEvent(
					scanResult);
			EventCenter.getInstance().broadcast(wiFiScanEvent);
		}
	}

	/**
	 * Start the periodic wifi scan, e.g. when the screen is turned on or
	 * wifi is enabled.
	 */
	protected void startPeriodicWifiScan()
	{
		synchronized (this)
		{
			// With wifi off nothing is scheduled. Scanning resumes only when wifi is enabled again
			// or the screen turns on.
			if (WifiUtil.getsInstance(context).isWifiEnabled())
			{
				// Clearing pending messages first keeps a restart from doubling the schedule. The
				// first active delay after a restart is the default one, even if an active scan
				// interval was requested.
				removeFutureWifiScans();
				performWifiScan();
				restartScanCycle();
				
			}
		}
	}

	/**
	 * This method is invoked only for active scan when duration has
	 * been provided.
     */
	private void startActiveScanInterval(long duration)
	{
		// perform a scan briefly
		performWifiScan();

		// Schedule the next active scan.
		if (isActiveScanRequested())
		{
			// Only a positive duration schedules a repeat; zero or less gives a single scan.
			cancelActiveScan();
			scheduleActiveScan(duration);
		}
	}

	/**
	 * Event for screen
	 *
	 */
	private class ScreenListener extends EventSubscriber<OMScreenEvent>
	{
		@Override
		public void onEvent(OMScreenEvent event)
		{
			if (event != null)
			{
				boolean isScreenOn = event.isScreenOn();

				onScreenStateChanged(isScreenOn);
			}
		}
	}

	private class ActiveScanRequestListener extends EventSubscriber<OMActiveWiFiScanRequestEvent>
	{
		@Override
		public void onEvent(OMActiveWiFiScanRequestEvent event)
		{
			synchronized (this)
			{
				if (event != null) {
					activeScanIntervalMs = event.getInterval();
					startActiveScanInterval(activeScanIntervalMs);

					ConnectionLog.debug(logTag, "received scan request for interval: ", activeScanIntervalMs, " ms");
				}
			}

		}
	}

	private class ActiveScanEndListener extends EventSubscriber<OMActiveWiFiScanEndRequestEvent>
	{

		@Override
		public void onEvent(OMActiveWiFiScanEndRequestEvent event)
		{
			synchronized (this)
			{
				ConnectionLog.info(logTag, "received scan request end");
				// Setting 0 lets the next active trigger fall back to the default delay. A message
				// already queued still fires at the requested time.
				activeScanIntervalMs = 0;
			}
		}
	}

	private class WifiStateListener extends EventSubscriber<OMWiFiStateChangeEvent>
	{
		@Override
		public void onEvent(OMWiFiStateChangeEvent event)
		{
			if (event != null)
			{
				int currentWiFiState = event.getCurrentWiFiState();
				if(currentWiFiState == WifiManager.WIFI_STATE_ENABLED)
				{
					onWifiEnabledChanged(true);
				}else if(currentWiFiState == WifiManager.WIFI_STATE_DISABLED)
					onWifiEnabledChanged(false);
			}
		}
	}
	
	/**
	 * Handler message.
	 */
	@Override
	public void handleMessage(Message msg)
	{
		super.handleMessage(msg);
		switch (msg.what)
		{
		case POLLING_ACTIVE_SCAN:
			ConnectionLog.verbose(logTag, "POLLING_ACTIVE_SCAN");

			handleScanTrigger(true);
			break;
		case POLLING_PASSIVE_SCAN:
			ConnectionLog.verbose(logTag, "POLLING_PASSIVE_SCAN");

			handleScanTrigger(false);
			break;
		default:
		}
	}
	
	/**
	 * Perform an active scan or broadcast the passive scan results, and
	 * schedule the next wifi scan.
	 */
	private void handleScanTrigger(boolean isActiveScan)
	{
		// Returning here without rescheduling stops the cycle while wifi is off.
		if (!WifiUtil.getsInstance(context).isWifiEnabled())
		{
			return;
		}
		
		if (isActiveScan)
		{
			// Ensure there is no overlap
			cancelActiveScan();
			
			// Perform scan
			performWifiScan();
			
			if (isActiveScanRequested())
			{
				// schedule the next active scan 
				scheduleActiveScan(activeScanIntervalMs);
			} else
			{
				// Schedule the next active scan
				scheduleNextActiveScan();
			}
		} else
		{
			// Passive triggers only broadcast the last scan results and never start a scan.
			cancelPassiveScan();
			
			broadcastScanResults();
			// Schedule the next scan.
			schedulePassiveIfNeeded();
		}
	}
	
	/**
	 * Screen locked/unlocked. We will turn off or turn on scanning based on
	 * isScreenOn.
	 */
	private void onScreenStateChanged(boolean isScreenOn)
	{
		if (isScreenOn)
		{
			startPeriodicWifiScan();
		} else
		{
			removeFutureWifiScans();
		}
	}
	
	/**
	 * Wifi is turned on or off. Restarts scanning when wifi is turned on,
	 * removes any scheduled scans otherwise.
	 */
	private void onWifiEnabledChanged(boolean enabled)
	{
		if (enabled)
		{
			startPeriodicWifiScan();
		} else
		{
			removeFutureWifiScans();
		}
	}
	
	/**
	 * Public API to cancel a scan
	 */
	public void removeFutureWifiScans()
	{
		// With fastPolling the active scan stays scheduled, so it keeps running while the screen
		// is off.
		if (fastPolling)
		{
			cancelPassiveScan();
		} else {
			cancelActiveScan();
			cancelPassiveScan();
		}
	}
	
	/**
	 * Schedule the next active scan.
	 */
	private void scheduleNextActiveScan()
	{
		if (fastPolling)
		{
			scheduleActiveScan(ACTIVE_WIFI_SCAN_INTERVAL);
		} else
		{
			scheduleActiveScan(GURU_TURNDOWN_INTERVAL_I);
		}
	}

	/**
	 * Schedules a passive scan unless fast polling is enabled.
	 */
	private void schedulePassiveIfNeeded()
	{
		if (!fastPolling)
		{
			schedulePassiveScan(PASSIVE_WIFI_SCAN_INTERVAL);
		}
	}

	/**
	 * Only if there is a request for active scan, an active scan should be scheduled.
	 */
	private boolean isActiveScanRequested()
	{
		return activeScanIntervalMs > 0;
	}

	/**
	 * Schedules the next active scan and the next passive scan.
	 */
	private void restartScanCycle()
	{
		scheduleNextActiveScan();
		schedulePassiveIfNeeded();
	}
	
	/**
	 * Schedules an active scan
	 */
	private void scheduleActiveScan(long future)
	{
		// Ensure we do not receive multiple messages for an active scan
		cancelActiveScan();
		sendEmptyMessageDelayed(POLLING_ACTIVE_SCAN, future);
	}
	
	/**
	 * Schedules a passive scan
	 */
	private void schedulePassiveScan(long future)
	{
		// Unlike scheduleActiveScan, an already queued passive message is kept rather than
		// replaced.
		if (!hasMessages(POLLING_PASSIVE_SCAN))
		{
			sendEmptyMessageDelayed(POLLING_PASSIVE_SCAN, future);
		}
	}
	
	/**
	 * Removes any active scan messages.
	 */
	private void cancelActiveScan()
	{
		if (hasMessages(POLLING_ACTIVE_SCAN))
		{
			ConnectionLog.info(logTag, "removing active scan message");
			removeMessages(POLLING_ACTIVE_SCAN);
		}
	}
	
	/**
	 * Removes any passive scan message.
	 */
	private void cancelPassiveScan()
	{
		if (hasMessages(POLLING_PASSIVE_SCAN))
		{
			ConnectionLog.info(logTag, "removing passive scan message");
			removeMessages(POLLING_PASSIVE_SCAN);
		}
	}
	
	/**
	 * API to register event handlers.
	 */
	public void registerEvent()
	{
		EventCenter.getInstance().subscribe(OMScreenEvent.class, screenListener);
		EventCenter.getInstance().subscribe(OMActiveWiFiScanRequestEvent.class, activeScanRequestListener);
		EventCenter.getInstance().subscribe(OMActiveWiFiScanEndRequestEvent.class, activeScanEndListener);
	}
	
	/**
	 * API to unregister event handlers.
	 */
	public void unregisterEvent()
	{
		EventCenter.getInstance().unsubscribe(screenListener);
		EventCenter.getInstance().unsubscribe(activeScanRequestListener);
		EventCenter.getInstance().unsubscribe(activeScanEndListener);

	}
	
	/**
	 * Requests a wifi scan if wifi is enabled.
	 */
	private void performWifiScan()
	{
		WifiUtil wifiUtil = WifiUtil.getsInstance(context); 
		
		if (wifiUtil.isWifiEnabled())
		{
			if (wifiUtil.startScan() == false)
				ConnectionLog.error(logTag, "scan request FAILED");
			else
				ConnectionLog.debug(logTag, "scan request succeeded");
		}
		else
		{
			ConnectionLog.info(logTag, "wifi is disabled");
		}
	}
}
