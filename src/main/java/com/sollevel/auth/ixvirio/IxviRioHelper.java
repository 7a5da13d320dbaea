/*
 * Runs login, logout, terms-and-conditions acceptance and registration-data retrieval for a
 * hotspot client library through one process-wide helper. The public entry points first check that
 * the library is initialized and that registration allows the action, then do the blocking library
 * calls on background threads and return a code at once. Results arrive as local broadcasts, which
 * HotspotReceiver maps to status codes and posts to a main-looper Handler. There AuthResultHandler
 * stops the auth timer and broadcasts success codes directly; for failures it first runs a
 * connectivity check that decides between a success code and the failure code. An AuthTimeout
 * feeds a timeout message through the same handler, and login and logout share one worker-thread
 * slot.
 */
package com.sollevel.auth.ixvirio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;

import com.ixvirio.hotspot.core.SSID;
import com.cytaren.ds.OMDSHotspot;
import com.sollevel.activation.NetworkType;
import com.sollevel.auth.AuthTimeout;
import com.sollevel.auth.AuthTimeoutListener;
import com.sollevel.bus.EventCenter;
import com.sollevel.config.DsPrefs;
import com.sollevel.conn.NetworkTransportHelper;
import com.sollevel.conn.amion.AmIOnTester;
import com.sollevel.conn.wlan.WifiUtil;
import com.sollevel.events.OMConnectionProgressEvent;
import com.sollevel.jsonlog.activation.ActivationLog;
import com.sollevel.jsonlog.connection.ConnectionLog;
import com.sollevel.subscriber.EventSubscriber;
import com.sollevel.util.DeviceInfo;
import com.sollevel.util.ElapsedTimer;
import com.sollevel.util.NamedThread;

/**
 * Implements AuthTimeoutListener so that the AuthTimeout created in startAuthenticationTimer can
 * call onAuthTimeout on this helper.
 */
public class IxviRioHelper implements AuthTimeoutListener
{
	/**
	 * Failure code handed from AuthResultHandler to the next TestConnectionCallback. It must be
	 * written before testConnectivity constructs the callback, because the callback copies it in a
	 * field initializer.
	 */
	private int pendingResult;
	/**
	 * Static and public. While it is true, handleMessage drops every message and still returns
	 * true. doHotspotLogin resets it to false at the start of each login attempt.
	 */
	public static boolean ignoreAuthResults = false;

	/**
	 * Runs on the main looper because resultHandler is built with Looper.getMainLooper(). Results
	 * posted by the receiver, the login thread and the timeout are therefore handled one at a time
	 * on the main thread.
	 */
	class AuthResultHandler implements Handler.Callback {
		
		/**
		 * handleHotspotState stores a long in msg.obj, which autoboxes to Long. Timeout messages
		 * and the login thread's failure message carry no obj and yield 0.
		 */
		private long extractSequence(Message msg) {
			try {
				if (msg.obj != null && (msg.obj instanceof Long)) {
					return (Long) msg.obj;
				}
			} catch (Exception ex) {
				ConnectionLog.error(TAG, ex.getMessage());
			}
			return 0;
		}

		@Override
		public boolean handleMessage(Message msg) 
		{
			if (ignoreAuthResults) {
				return true;
			}
			try 
			{
		        ConnectionLog.info(TAG, new Object[] { "DSAuthResultCallBack enter" });
		        // what==1 carries a library status in arg1 and what==3 is the auth timeout. For
		        // what==3 the result is forced to the timeout code whatever arg1 holds.
		        int result = msg.arg1;
		        switch(msg.what) {
			        case 1:
			            // A real result has arrived, so the pending timeout is cancelled and
			            // cannot later post a second, conflicting result.
			            stopAuthenticationTimer();
			            break;
			        case 3:
			        	result = 18101;
			            break;
			        default:
			            ConnectionLog.info(TAG, new Object[] { String.format(
			            "unknown message received = %d", new Object[] { Integer.valueOf(msg.what) }) });
			            break;
		        }	
		        // Example: the LOGIN_SUCCESSFUL action becomes DS_CONNECT_OK, which passes this
		        // test and is broadcast with the library's sequence. LOGIN_FAILED becomes
		        // DS_CONNECT_LOGIN_FAILED and goes to the connectivity check instead.
		        if (isSuccessStatus(result))
		        {
		        	long sequence = extractSequence(msg);
		            broadcastLoginStatus(result, sequence);
		        } 
		        else 
		        {
		        	// There is a single slot per helper. Each check's callback copies the code
		        	// when it is created, so every check reports its own failure code.
		        	pendingResult = result;
		        	testConnectivity();
		        }
		        
				// The first-connection flag is cleared only after a success. While it is set,
				// startLogin, startLogout and acceptTermsConditions let an unregistered device
				// through their registration gate.
				if(isSuccessStatus(result) && DsPrefs.getInstance(context).isDsFirstConnection())
				{
					ConnectionLog.info(TAG, new Object[] { "DS first connect attempt done with SUCCESS" });
					DsPrefs.getInstance(context).setFirstConnectionDone();
				}
				
				ConnectionLog
						.info(TAG, new Object[] { String
								.format(
										"DSAuthResultCallBack exit message=%d result=%d",
										new Object[] {
												Integer.valueOf(msg.what),
												Integer.valueOf(result) }) });
			} catch (Exception e) 
			{
				ConnectionLog.error(TAG, e);
			}
			// Returning true tells Handler the message was consumed, including when it was
			// ignored.
			return true;
		}
	}
	
	/**
	 * Reports the login outcome once the reachability test finishes. If the network is reachable
	 * despite the failure, DS_CONNECT_OK is broadcast; otherwise the captured failure code is
	 * broadcast. Both paths use sequence 0.
	 */
	private class TestConnectionCallback implements AmIOnTester.AmIOnCallback
	{
		private final int failResult = pendingResult;

 	   	@Override
 	   	public void onTestAmIOnCallback(AmIOnTester.AmIOnState amIOnState, int failCause)
 	   	{
			if (amIOnState == AmIOnTester.AmIOnState.CONNECTED)
			{
				ConnectionLog.info(TAG, new Object[]{"login fail connectivity check amIon result: CONNECTED"});
				broadcastLoginStatus(OMDSHotspot.DS_CONNECT_OK, 0);
			} 
			else 
			{
				ConnectionLog.info(TAG, new Object[]{"login fail connectivity check amIon result: Not connected"});
				broadcastLoginStatus(failResult, 0);
			}
 	   	}
	}

	/**
	 * Subscribed once in the constructor. Passes non-null progress events to onConnectionEvent.
	 */
	private class ConnectionEventListener extends EventSubscriber<OMConnectionProgressEvent>
	{
		@Override
		public void onEvent(OMConnectionProgressEvent event)
		{
			if (event != null)
			{
				onConnectionEvent(event);
			}
		}
	}

	/**
	 * Each failure gets a new tester and a new callback. The callback captures pendingResult when
	 * it is constructed here, so a later failure that rewrites pendingResult does not change this
	 * check's code.
	 */
	private void testConnectivity()
	{
		AmIOnTester amIOnHandler = new AmIOnTester();
		// Callback used for testConnectivity (AmIOn)
		TestConnectionCallback testCallback = new TestConnectionCallback();
		amIOnHandler.registerCallback(testCallback);
		amIOnHandler.testConnection(context, 12);
	}
	
	/**
	 * Bypasses resultHandler, so a login-started report leaves the auth timer running.
	 */
	private void sendLoginStarted(long sequence)
	{
		Intent dsIntent = new Intent();
		dsIntent.setAction("com.fendaTro.intent.DS.login_started");

		// the sequence number from the hotspot identifies the current login
		dsIntent.putExtra("sequence", sequence);
		LocalBroadcastManager.getInstance(context).sendBroadcast(
				dsIntent);
	}
	
	/**
	 * Four codes count as success: plain OK, OK without login, and the two notice variants. Every
	 * other code, including the timeout code, is treated as a failure.
	 */
	private boolean isSuccessStatus(int status)
	{
		return (status == OMDSHotspot.DS_CONNECT_OK || status == OMDSHotspot.DS_CONNECT_OK_NO_LOGIN ||	status == OMDSHotspot.DS_CONNECT_OK_NO_LOGIN_NOTICE ||	status == OMDSHotspot.DS_CONNECT_OK_NOTICE);
	}

	/**
	 * Receives only in-process broadcasts, because register() uses LocalBroadcastManager with the
	 * six login actions.
	 */
	public class HotspotReceiver extends BroadcastReceiver
	{
		/**
		 * The library's sequence is read for OK, OK_NO_LOGIN, LOGIN_STARTED and NO_CREDENTIALS;
		 * for LOGIN_FAILED and NEED_TC_ACCEPT it stays 0. LOGIN_STARTED and NEED_TC_ACCEPT get
		 * their own broadcasts. Every other status is posted to the main-thread handler as a
		 * what==1 message.
		 */
		private void handleHotspotState(int status, Intent pIntent)
		{
			try
			{
				String ssid = pIntent.getStringExtra("ssid");
				String bssid = pIntent.getStringExtra("bssid");
				SSID decodedSsid = null;
				String strMessage = ("handleHotspotState: ssid=" + ssid + "; bssid=" + bssid);
				
				// The SSID object is built only when both extras are present; otherwise the log
				// entries below carry null.
				if ((ssid != null) && (bssid != null))
				{
					decodedSsid = new SSID(ssid);					
					decodedSsid.toString();
				}
				ConnectionLog.info(TAG, new Object[] {strMessage});
				
				long sequence = 0;
				switch (status)
				{
				case OMDSHotspot.DS_CONNECT_OK:
					sequence = hotspot.hotspotGetSequence(); 
					ConnectionLog.info(TAG, new Object[]{"LOGIN_SUCCESSFUL", decodedSsid, context});
					break;
				case OMDSHotspot.DS_CONNECT_OK_NO_LOGIN:
					sequence = hotspot.hotspotGetSequence();
					ConnectionLog.info(TAG, new Object[]{"LOGIN_NONE_REQUIRED", decodedSsid, context});
					break;
				case OMDSHotspot.DS_CONNECT_LOGIN_STARTED:
					sequence = hotspot.hotspotGetSequence();
					break;
				case OMDSHotspot.DS_CONNECT_LOGIN_FAILED:
					ConnectionLog.info(TAG, new Object[]{"LOGIN_FAILED", decodedSsid, context});
					break;
				case OMDSHotspot.DS_CONNECT_NO_CREDENTIALS:
					sequence = hotspot.hotspotGetSequence(); 
					ConnectionLog.info(TAG, new Object[]{"LOGIN_NO_ACCOUNT", decodedSsid, context});
					break;
				case OMDSHotspot.DS_CONNECT_NEED_TC_ACCEPT:
					ConnectionLog.info(TAG, new Object[]{"DS_CONNECT_NEED_TC_ACCEPT", decodedSsid, context});
					break;
				}

				if (status == OMDSHotspot.DS_CONNECT_LOGIN_STARTED)
				{
					sendLoginStarted(sequence);
				} 
				else if (status == OMDSHotspot.DS_CONNECT_NEED_TC_ACCEPT)
				{
					broadcastTermsConditions(status);
				} 
				else 
				{
					Message msg = new Message();
					msg.what = 1;
					msg.arg1 = status;
					// Autoboxes to Long, which is the type extractSequence checks for.
					msg.obj = sequence;
					resultHandler.sendMessage(msg);
				}
			} catch (Exception ex)
			{
				ConnectionLog.error(TAG, ex.getMessage());
			}
		}

		/**
		 * Exceptions from dispatchAction, such as one from an intent without an action, are logged
		 * here and not passed up to onReceive.
		 */
		private void processIntent(Context pContext, Intent pIntent)
		{
			try
			{
				ConnectionLog.info(TAG, new Object[] {"recieved intent:"+pIntent.getAction()});
				dispatchAction(pContext, pIntent);
			} catch (Exception ex)
			{
				ConnectionLog.error(TAG, "Exception trying to process intent in HotspotBroadcastReceiver.onReceive()");
				ConnectionLog.error(TAG, ex.getMessage());
			}
		}

		private void dispatchAction(Context pContext, Intent pIntent)
		{
			String packageName = pIntent.getPackage();
			// An intent passes only if its package is this app's package, or if it is
			// ACTION_SCREEN_ON. An intent sent without an explicit package is treated as foreign.
			// A screen-on intent passes the gate but matches no hotspot action, so it has no
			// effect.
			if (pIntent.getAction().equals(Intent.ACTION_SCREEN_ON)
					|| (packageName != null && packageName.equals(pContext.getPackageName()))) {
				String action = pIntent.getAction();
				if (action.equals(
						"com.ixvirio.hotspot.LOGIN_STARTED")) {
					handleHotspotState(OMDSHotspot.DS_CONNECT_LOGIN_STARTED, pIntent);
				} else if (action.equals(
						"com.ixvirio.hotspot.LOGIN_FAILED")) {
					handleHotspotState(OMDSHotspot.DS_CONNECT_LOGIN_FAILED, pIntent);
				} else if (action.equals(
						"com.ixvirio.hotspot.LOGIN_NO_ACCOUNT")) {
					handleHotspotState(OMDSHotspot.DS_CONNECT_NO_CREDENTIALS, pIntent);
				} else if (action.equals(
						"com.ixvirio.hotspot.LOGIN_NONE_REQUIRED")) {
					handleHotspotState(OMDSHotspot.DS_CONNECT_OK_NO_LOGIN, pIntent);
				} else if (action.equals(
						"com.ixvirio.hotspot.LOGIN_SUCCESSFUL")) {
					handleHotspotState(OMDSHotspot.DS_CONNECT_OK, pIntent);
				} else if (action
						.equals("com.ixvirio.hotspot.LOGIN_NEED_TC_ACCEPT")) {
					handleHotspotState(OMDSHotspot.DS_CONNECT_NEED_TC_ACCEPT, pIntent);
				}
			} else
				ConnectionLog.info(
						TAG,
						new Object[] { String
								.format(
										"HotspotBroadcastReceiver: foreign intent (%s), returning",
										new Object[] { pIntent.getAction() }) });
		}

		@Override
		public void onReceive(Context pContext, Intent pIntent)
		{
			try
			{
				processIntent(pContext, pIntent);
				return;
			} catch (Exception ex)
			{
				ConnectionLog.error(TAG, "Exception trying to queue intent in HotspotBroadcastReceiver.onReceive()");
			}
		}

		/**
		 * Registers against the outer context, so it needs that field to be set first; the
		 * constructor calls it after assigning context.
		 */
		public void register()
		{
			IntentFilter hotspotFilter = new IntentFilter();
			hotspotFilter
					.addAction("com.ixvirio.hotspot.LOGIN_STARTED");
			hotspotFilter.addAction("com.ixvirio.hotspot.LOGIN_FAILED");
			hotspotFilter
					.addAction("com.ixvirio.hotspot.LOGIN_NO_ACCOUNT");
			hotspotFilter
					.addAction("com.ixvirio.hotspot.LOGIN_NONE_REQUIRED");
			hotspotFilter
					.addAction("com.ixvirio.hotspot.LOGIN_SUCCESSFUL");
			hotspotFilter
					.addAction("com.ixvirio.hotspot.LOGIN_NEED_TC_ACCEPT");
			LocalBroadcastManager.getInstance(context).registerReceiver(this,
					hotspotFilter);
		}

	}

	/**
	 * Uses the current Wi-Fi connection to fetch the terms text for that SSID. A login status
	 * carrying the text is broadcast, and the timer stopped, only when the text is non-null.
	 * Otherwise nothing is broadcast and any running auth timer stays armed, so a timeout result
	 * can follow later.
	 */
	private void broadcastTermsConditions(int status)
	{
		WifiManager localWifiManager = (WifiManager) context
				.getSystemService("wifi");
		if (localWifiManager != null) 
		{
			WifiInfo wifiInfo = localWifiManager.getConnectionInfo();
			if (wifiInfo != null) 
			{
				SSID decodedSsid = new SSID(wifiInfo);
				ConnectionLog.info(TAG, new Object[] {
						"Getting TC for SSID=", wifiInfo.getSSID(),
						" and bssid=", wifiInfo.getBSSID() });
				String tcMessage = _getTC(decodedSsid);
				if (tcMessage != null) 
				{
					ConnectionLog.info(TAG, new Object[] { "TC =", tcMessage });
					Intent localIntent = new Intent();
					localIntent.setAction("com.fendaTro.intent.DSLoginStatus");
					localIntent.putExtra("results", status);
					localIntent.putExtra("tcmessage", tcMessage);
					LocalBroadcastManager.getInstance(context)
							.sendBroadcast(localIntent);
					stopAuthenticationTimer();
				}
			}
		}
	}

	/**
	 * Passes the registration bundle on as a local broadcast; the keys are the ones set in
	 * retrieveRegData.
	 */
	private void sendRegData(Bundle regData)
	{
		Intent regDS = new Intent();
		regDS.setAction("com.fendaTro.intent.DSRegData_Available");
		regDS.putExtras(regData);
		LocalBroadcastManager.getInstance(context).sendBroadcast(regDS);
	}

	/**
	 * Reachable only through getInstance. Context is assigned first because the library object and
	 * receiver.register() use it. resultHandler exists before the receiver registers, so messages
	 * posted by handleHotspotState have a target.
	 */
	private IxviRioHelper(Context ctx)
	{
		context = ctx;

		EventCenter.getInstance().subscribe(OMConnectionProgressEvent.class,
				new ConnectionEventListener());

		hotspot = new OMDSHotspot(context);
		resultHandler = new Handler(Looper.getMainLooper(),
				new AuthResultHandler());
		receiver = new HotspotReceiver();
		receiver.register();
		ActivationLog.info(TAG, new Object[] { "initialized DSHelper" });
	}


	/**
	 * Stops the timer directly, without the registration gate that stopAuthenticationTimer
	 * applies.
	 */
	private void broadcastLogoutStatus(int result)
	{
        if (authTimer != null) {
            authTimer.stop();
            authTimer = null;
        }

		Intent dsLogoutStatus = new Intent();
		dsLogoutStatus.setAction("com.fendaTro.intent.DSLogoutStatus");
		dsLogoutStatus.putExtra("results", result);
		LocalBroadcastManager.getInstance(context).sendBroadcast(
				dsLogoutStatus);
	}

	/**
	 * Lazy singleton guarded by the class lock. Only the context passed on the first call is kept;
	 * later arguments are ignored.
	 */
	public static synchronized IxviRioHelper getInstance(Context context)
	{
		if (instance == null)
		{
			instance = new IxviRioHelper(context);
		}
		return instance;
	}

	/**
	 * Runs on the login thread. The timer is armed before the blocking hotspotLogin call, so the
	 * timeout also covers that call. Returns -1 if an exception is thrown.
	 */
	private int doHotspotLogin() 
	{
		int result = -1;
		try {
			ConnectionLog.debug(TAG, "doHotspotLogin entry");
			WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			ignoreAuthResults = false;
			startAuthenticationTimer();
			new ElapsedTimer().start();
			result = hotspot.hotspotLogin(wm);
			ConnectionLog.debug(TAG, "doHotspotLogin Exit");
		}
		catch (Exception ex) {
			ConnectionLog.error(TAG, ex);
		}
		return result;
	}

	/**
	 * Checks run in order: library not initialized (153 plus a logout broadcast), registration
	 * pending, worker thread busy (DS_CONNECT_ERROR, no broadcast), then the disconnect starts.
	 * Login and logout share loginThread, so a logout is refused while a login is running.
	 * DS_LOGOUT_OK only means the thread started; the real result comes through
	 * broadcastLogoutStatus.
	 */
	private int startLogout() 
	{
		int result = 153;

		if (!isHotspotInitialized()) {
			ConnectionLog.error(TAG, "_dsHotspot not initialized, login aborted");
			broadcastLogoutStatus(153);
		} else if (!DsPrefs.getInstance(context).isDsRegistered() 
				&& !DsPrefs.getInstance(context).isDsFirstConnection())
		{
			ConnectionLog.error(TAG, "DSService registration pending, logout aborted");
			broadcastLogoutStatus(OMDSHotspot.DS_CONNECT_REG_PENDING);
			result = OMDSHotspot.DS_CONNECT_REG_PENDING;

		} else if (loginThread != null && loginThread.isAlive())
		{
			ConnectionLog.error(TAG, "DSService thread in use, logout aborted");
			result = OMDSHotspot.DS_CONNECT_ERROR;

		} else 
		{
			loginThread = new NamedThread(new Runnable() 
			{
				@Override
				public void run()
				{			
					try {
						int result = hotspot.hotspotDisconnect();
						ConnectionLog.info(TAG, new Object[]{"hotspotDisconnect result=", Integer.valueOf(result)});
						broadcastLogoutStatus(result);
					} catch (Exception e) {

						ConnectionLog.error(TAG, e.getMessage());
					}

				}
			});
			loginThread.start();
			result = OMDSHotspot.DS_LOGOUT_OK;
		}
		return result;
	}

	/**
	 * Not armed while unregistered, so first-connection logins have no timeout. Any existing timer
	 * is stopped before it is replaced, so at most one is pending.
	 */
	protected void startAuthenticationTimer() 
	{
		if (!DsPrefs.getInstance(context).isDsRegistered()) {
			ConnectionLog.info(TAG, new Object[] { "not starting auth timeout as DS is not yet registered" });
			return;
		}
		
		if (authTimer != null)
		{
			authTimer.stop();
			authTimer = null;
			
		}
		authTimer = new AuthTimeout(this, 40);
        	authTimer.start();
	}

	/**
	 * Uses the same registration gate as startAuthenticationTimer.
	 */
	protected void stopAuthenticationTimer()
	{
		if (!DsPrefs.getInstance(context).isDsRegistered())
		{
			ConnectionLog.info(TAG, new Object[] { "auth timeout timer stop not required as DS is not yet registered" });
			return;
		}
		
		if (authTimer != null) 
		{
			authTimer.stop();
			authTimer = null;
			ConnectionLog.info(TAG, new Object[] { "stopped authetication timeout timer" });
		}
	}

	/*
	 * this authentication timeout is triggered when device scape does not do a
	 * callback for login/authentication.
	 */
	@Override
	public void onAuthTimeout() {
		// Routes the timeout through resultHandler, so it is processed on the main thread and in
		// order with library results.
		ConnectionLog.info(TAG, new Object[] { "DS AuthenticationTimeout triggered" });
        Message msg = new Message();
        msg.what = 3;
        msg.arg1 = 18101; // 18101 is authentication timeout error code
        resultHandler.sendMessage(msg);
	}


	//
	// communication channels
	//
	private static Handler resultHandler;
	private static IxviRioHelper instance = null;

	//
	// instance data
	//
	private final static String TAG = "OM.DSHelper";
	
	/**
	 * Only one login or logout worker may be alive at a time. startLogin and startLogout check
	 * isAlive() before replacing it.
	 */
	private NamedThread loginThread;
	// DS Hotspot object
	private OMDSHotspot hotspot;

	// registers and handles events from DS Hotspot library
	private HotspotReceiver receiver;

	/**
	 * Set by startAuthenticationTimer and cleared by stopAuthenticationTimer and
	 * broadcastLogoutStatus.
	 */
	private AuthTimeout authTimer;
	private Context context = null;
	private final int maxRetries = 12;

	/**
	 * Only a CONNECTED event on Wi-Fi triggers a log upload; all other statuses are ignored.
	 */
	public void onConnectionEvent(OMConnectionProgressEvent event)
	{

		switch (event.getStatus())
		{
		case CONNECTED:
			if (event.getNetworkType() == NetworkType.WIFI) {
				ActivationLog.info(TAG, new Object[]
						{ "connected to WIFI network, calling DSService uploadlog" });
				uploadLogs();
			} else {
				ActivationLog.info(TAG, new Object[]
						{ "connected to network type other than Wi-Fi" });
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Sends a location update only while WifiUtil reports a connection.
	 */
	void updateLocation() 
	{	
		if(WifiUtil.getsInstance(context).isConnected())
		{
			hotspot.hotspotLocationUpdate();
		}
	}

	/**
	 * Each call starts a new thread for the upload, so the caller does not wait on it.
	 */
	void uploadLogs()
	{
		if (!isHotspotInitialized())
		{
			ConnectionLog.info(TAG, new Object[]
					{ "HotSpot is not initialized" });
			return;
		}
		NamedThread handleThread = new NamedThread(new Runnable() {
			@Override
			public void run() {
				ConnectionLog.info(TAG, new Object[]
						{ "Calling hotspotUploadLogs" });
				if (hotspot != null)
					hotspot.hotspotUploadLogs();
			}
		});
		handleThread.start();
	}

	/**
	 * Returns the terms and conditions form a given access point.
	 * @param ssid
	 * @return a string containing the T&C level disclaimer text.
	 */

	public String _getTC(SSID ssid) {
		// The library takes the SSID as bytes together with the BSSID. The result may be null,
		// which broadcastTermsConditions checks for.
		String tcMessage = hotspot.hotspotGetTC(ssid.getBytes(), ssid.getBssid());
		ConnectionLog.info(TAG, new Object[] { "TCMessage=", tcMessage });
		return tcMessage;
	}

	/**
	 * Uses the same initialization and registration gates as startLogin, each with its own
	 * broadcast. Once past them it returns DS_CONNECT_OK whether acceptance succeeds, fails or
	 * throws, and also when there is no Wi-Fi info. On success it starts a fresh login, whose
	 * result arrives later by broadcast.
	 */
	int acceptTermsConditions()
	{
		try {
                if (!isHotspotInitialized()) 
                {
					ConnectionLog.error(TAG, "_dsHotspot not initialized, set tc aborted");
					broadcastLoginStatus(153, 0);
                    return 153;
                }
                else if (!DsPrefs.getInstance(context).isDsRegistered()
                		&& !DsPrefs.getInstance(context).isDsFirstConnection())
                {
					ConnectionLog.error(TAG, "DSService registration pending, setNetworkTCAccepted aborted");
					broadcastLoginStatus(OMDSHotspot.DS_CONNECT_REG_PENDING, 0);
					return OMDSHotspot.DS_CONNECT_REG_PENDING;
                }
				else
				{
					WifiManager localWifiManager = (WifiManager) context.getSystemService("wifi");
					WifiInfo wifiInfo = localWifiManager.getConnectionInfo();
					if (wifiInfo != null)
					{
						SSID decodedSsid = new SSID(wifiInfo);
						ConnectionLog.info(TAG, new Object[]
									{ "accepting TC for SSID=", wifiInfo.getSSID(), " and bssid=",
											wifiInfo.getBSSID() });
						boolean tcAccepted = hotspot._acceptTC(decodedSsid);
						if (tcAccepted) {
							ConnectionLog.info(TAG, new Object[] 
								{ "accepting TC Succeeded, calling Login Again." });
							startLogin();
						}
						else {
							ConnectionLog.error(TAG, "accepting TC Failed!!");
							broadcastLoginStatus(OMDSHotspot.DS_CONNECT_LOGIN_FAILED, 0);
						}
					}
					
					return OMDSHotspot.DS_CONNECT_OK;
				}
		}
		catch (Exception exception) {
			ConnectionLog.error(TAG, exception.getMessage());
			broadcastLoginStatus(OMDSHotspot.DS_CONNECT_LOGIN_FAILED, 0);
		}
		return OMDSHotspot.DS_CONNECT_OK;
	}

	/**
	 * Carries every login result. Receivers read the "results" code and the "sequence", which is 0
	 * when no sequence was taken from the library.
	 */
	void broadcastLoginStatus(int result, long sequence)
	{
		Intent dsLoginStatus = new Intent();
		dsLoginStatus.setAction("com.fendaTro.intent.DSLoginStatus");
		dsLoginStatus.putExtra("results", result);
		dsLoginStatus.putExtra("sequence", sequence);
		LocalBroadcastManager.getInstance(context).sendBroadcast(
				dsLoginStatus);
	}

	/**
	 * Returns 1 on success and -1 when the library is not initialized. On success the library's
	 * uuid is saved to preferences.
	 */
	int setRegistered()
	{
		int result = 1;

		if (!isHotspotInitialized())
		{
			ConnectionLog.error(TAG, "SetDSRegistered: _dsHotspot not initialized, set tc aborted");
			broadcastLoginStatus(153, 0);
			result = -1;
		} else 
		{
			hotspot.hotspotSetDSRegistered();
			String uuid = hotspot.hotspotUuid();
			DsPrefs.getInstance(context).setUUID(uuid);
			ConnectionLog.info(TAG, new Object[]{ "HotspotRegistration set to Registered, uuid:", uuid});
		}

		return result;
	}

	/**
	 * Reports false when the library object is null.
	 */
	boolean isHotspotInitialized()
	{
		return (hotspot != null ? hotspot.isHotSpotInitialized() : false);
	}

	/**
	 * Guards and wraps startLogout, turning any exception into DS_CONNECT_ERROR.
	 */
	int logout()
	{
		int result = 153;
		if (!isHotspotInitialized())
		{
			ConnectionLog.info(TAG, new Object[]
					{ "HotSpot is not initialized" });
			broadcastLogoutStatus(153);
		} else 
		{
			try 
			{
				result = startLogout(); 
			} catch (Exception ex) 
			{
				ConnectionLog.error(TAG, "exception in logout:", ex.getMessage());
				result = OMDSHotspot.DS_CONNECT_ERROR;
			}
		}
		
		return result;
	}

	/**
	 * Returns 151 once the worker thread has started, or 153 with a login-status broadcast when
	 * the library is not initialized. The data itself arrives later through sendRegData.
	 */
	int startRetrieveRegData()
	{
		int result = 153;
		if (!isHotspotInitialized())
		{
			ConnectionLog.info(TAG, new Object[]
					{ "HotSpot is not initialized" });
			broadcastLoginStatus(153, 0);
		} else {
			NamedThread handleThread = new NamedThread(new Runnable() {
				@Override
				public void run() {
					try {
						retrieveRegData();
					} catch (Exception ex) {
						
					}
				}
			});

			handleThread.start();
			result = 151;
		}
		return result;
	}


	/**
	 * Re-initializes the library with the stored context before reading the eight encoded values.
	 * The values are packed into a bundle under fixed keys and sent as a local broadcast.
	 */
	private void retrieveRegData()
	{
		// This function should be async ! not on main thread.
		ConnectionLog.info(TAG, new Object[]{"retrieveRegData called"});

		if (!isHotspotInitialized())
		{
			ConnectionLog.error(TAG, "retrieveRegData: DS library was not initialized");
			return;
		} else {
			if (hotspot.is64Bit()) {
				ConnectionLog.info(TAG, new Object[]{"retrieving DS registration data on 64bit device."});
			}
			hotspot.reinitHotspot(context);

			// collect the encoded registration info
			String uuid = hotspot.hotspotUuidEncoded();
			String sig = hotspot.hotspotSigEncoded();
			String enckeystr = hotspot.hotspotEncKeyStrEncoded();
			String keystr = hotspot.hotspotKeyStrEncoded();
			String typestr = hotspot.hotspotTypeStrEncoded();
			String model = hotspot.hotspotModelEncoded();
			String countrycode = hotspot.hotspotCountryCodeEncoded();
			String locale = hotspot.hotspotLocaleEncoded();

			Bundle extras = new Bundle();
			extras.putString("uuid", uuid);
			extras.putString("sig", sig);
			extras.putString("enckey", enckeystr);
			extras.putString("key", keystr);
			extras.putString("type", typestr);
			extras.putString("model", model);
			extras.putString("country", countrycode);
			extras.putString("locale", locale);
			sendRegData(extras);

			ConnectionLog.info(TAG, new Object[]{"retrieveRegData Done"});
		}
	}

	/**
	 * Uses the same gate order as startLogout. DS_CONNECT_OK means only that the login thread
	 * started; the outcome arrives through the handler and broadcastLoginStatus.
	 */
	int startLogin() 
	{
		int result = 153;

		if (!isHotspotInitialized())
		{
			ConnectionLog.info(TAG, new Object[] { "HotSpot is not initialized" });
			broadcastLoginStatus(153, 0);
		} 
		else if (!DsPrefs.getInstance(context).isDsRegistered() 
				&& !DsPrefs.getInstance(context).isDsFirstConnection())
		{
			ConnectionLog.error(TAG, "DSService registration pending, login aborted");
			broadcastLoginStatus(OMDSHotspot.DS_CONNECT_REG_PENDING, 0);
			result = OMDSHotspot.DS_CONNECT_REG_PENDING;

		} 
		else if (loginThread != null && loginThread.isAlive())
		{
			ConnectionLog.error(TAG, "DSService thread in use, login aborted");
			result = OMDSHotspot.DS_CONNECT_ERROR;

		} 
		else 
		{
			// login runs on a separate thread so the caller is not blocked
			loginThread = new NamedThread(new Runnable() {

				// Posts a what==1 failure with no sequence, so it is handled like any library
				// failure, including the connectivity check. It is sent before doHotspotLogin arms
				// a new timer.
				private void sendFailureMessage() {
					Message msg = new Message();
					msg.what = 1;
					msg.arg1 = OMDSHotspot.DS_CONNECT_ERROR;
					resultHandler.sendMessage(msg);
				}

				@Override
				public void run()
				{
					// Network objects and per-network LinkProperties need API 21. On older devices
					// the thread goes straight to login without handing the library the Wi-Fi DNS
					// servers.
					if (DeviceInfo.getAndroidSdkVersion() >= 21) {
						Network wifi = NetworkTransportHelper.getInstance(context).getTransportNetwork();
						if (null == wifi) {
							ConnectionLog.error(TAG, "Wifi TransportNetwork not Available");
							sendFailureMessage();
							return;
						}
						ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(
								Context.CONNECTIVITY_SERVICE);
						LinkProperties lp = connectivityManager.getLinkProperties(wifi);
						if (null == lp) {
							ConnectionLog.error(TAG, "LinkProperties not available");
							sendFailureMessage();
							return;
						}
						boolean dnsStatus = hotspot.hotspotSetDnsServers(lp.getDnsServers());
						ConnectionLog.info(TAG, new Object[]{"hotspotSetDnsServers status=", Boolean.valueOf(dnsStatus)});
					}
					doHotspotLogin();
				}
			});

			loginThread.start();
			result = OMDSHotspot.DS_CONNECT_OK;
		}
		return result;
	}
}
