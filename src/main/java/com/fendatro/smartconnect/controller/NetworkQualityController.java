/*
 * Watches the active Wi-Fi connection and decides when to test it and when to drop it. Bus events
 * drive it: connection progress, screen state, RSSI, profile changes and the periodic job all
 * arrive through subscribers that update shared fields such as activeNetwork, screenOn, rssi and
 * activeProfile. Tests are queued as messages on one background handler thread. The handler gates
 * each test on screen state, a recent connectivity test, interface activity and a pending RSSI
 * disconnect. Test listeners feed results into QoE checks, which either disconnect with a reason
 * code or schedule the next test. A disconnect cancels tracked tests, the RSSI timer and a running
 * test.
 */
package com.fendatro.smartconnect.controller;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.fendatro.smartconnect.ConfigProvider;
import com.fendatro.smartconnect.SmartConnectConfig;
import com.fendatro.smartconnect.SmartConnectSdk;
import com.fendatro.smartconnect.SmcException;
import com.fendatro.smartconnect.ConnectionThresholds;
import com.fendatro.smartconnect.autoconnect.ConnectionManager;
import com.fendatro.smartconnect.autoconnect.Network2;
import com.fendatro.smartconnect.autoconnect.WifiNetwork;
import com.fendatro.smartconnect.nettest.LatencyTestStats;
import com.fendatro.smartconnect.nettest.SpeedTestRunner;
import com.fendatro.smartconnect.nettest.SpeedTestStats;
import com.sollevel.activation.ConnectionSource;
import com.sollevel.activation.ConnectionStatus;
import com.sollevel.activation.NetworkType;
import com.sollevel.aid.AidRecordManager;
import com.sollevel.bus.EventCenter;
import com.sollevel.conn.ConnectionManager.SwitchMode;
import com.sollevel.events.OMConnectionProgressEvent;
import com.sollevel.events.OMConnectivityCheckEvent;
import com.sollevel.events.OMPreferenceProfileChangeEvent;
import com.sollevel.events.OMScreenEvent;
import com.sollevel.events.wifi.OMWiFiRssiEvent;
import com.sollevel.subscriber.EventSubscriber;
import com.sollevel.util.ActiveInterfaceMonitor;
import com.sollevel.util.DeviceInfo;
import com.sollevel.util.OmLogger;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/**
 * Performs the following jobs:
 *      QoE (Quality of the network Check) Logic
 *      RSSI handling With disconnect
 *      Active interface monitoring When using connection
 **/
public class NetworkQualityController {

	/**
	 * Set on connect, refreshed by the QoE checks and cleared on disconnect. It must be non-null
	 * before a test starts or a low-RSSI disconnect happens.
	 */
	private WifiNetwork activeNetwork;
	private final ConnectionManager networkManager;
	private final Context context;
	/**
	 * Null when no provider or profile is available. In that case RSSI handling takes no action
	 * and the QoE checks only log a warning.
	 */
	private SmartConnectConfig activeProfile;
	/**
	 * Null unless the profile enables active interface monitoring for Wi-Fi. Every reader checks
	 * for null and treats null as the interface not being in use.
	 */
	private ActiveInterfaceMonitor activeInterfaceMonitor;

	private ScreenHandler screenHandler;
	private ConnectionProgressHandler connectionProgressHandler;
	private RssiHandler rssiHandler;
	private PreferenceChangeHandler preferenceChangeHandler;
	/**
	 * Handler on handlerThread that runs every test and the delayed RSSI check. Messages are keyed
	 * by the TEST_ constants.
	 */
	private static TestMessageHandler testHandler;

	/**
	 * Defaults to USER_CONN, which isQoeCheckAllowed rejects, until a connected event supplies the
	 * real source.
	 */
	private ConnectionSource connectionMode; // tells what is the connection source

	/**
	 * disconnectOnLowRssi compares this latest value against the profile threshold when the
	 * delayed check fires.
	 */
	private int rssi = 0; // keeps track of current RSSI

	/**
	 * Holds the message types scheduled by the QoE checks so that cancelPendingMessages can remove
	 * them. Every access goes through lock.
	 */
	private static ArrayList<Integer> pendingTestMessages;
	private static HandlerThread handlerThread;
	/**
	 * Set when a speed or latency test starts. It is cleared by the listener on completion or
	 * failure, or on disconnect, and while it is set no second test can start.
	 */
	private boolean testRunning = false;
	/**
	 * Holds the message type of a test deferred because the screen was off or a connectivity test
	 * had just been started. It is replayed when CONNECTIVITY_CHECK_PASSED arrives.
	 */
	private static int pendingTestType = 0; // 0 -> No pending test
	
	private boolean rssiDisconnectPending = false; // flag indicating if OM is waiting to disconnect from the network because of bad RSSI
	private boolean screenOn = true; // keeps track of the screen state
	private static NetworkQualityController instance = null; // holds instance of (this) network quality controller
	private final SpeedTestRunner speedTestManager;
	
	private static final Object lock = new Object();
	
	/**
	 * Wall-clock time of the last connectivity test started through the timed gates. Screen-on
	 * waits 2 minutes past it; the job event and speed-test gating wait 5 minutes.
	 */
	private long lastConnectivityTestTime = 0;

	
	/**
	 * Order matters here. The handler thread and testHandler are created before subscribing
	 * because the bus handlers post to testHandler. The profile is loaded before
	 * createInterfaceMonitor because that method reads activeProfile.
	 */
	private NetworkQualityController(Context ctx, ConnectionManager nwmgr) {
		context = ctx;
		speedTestManager = new SpeedTestRunner(context, false);
		networkManager = nwmgr;
		connectionMode = ConnectionSource.USER_CONN;

		screenHandler = new ScreenHandler();

		connectionProgressHandler = new ConnectionProgressHandler();
		rssiHandler = new RssiHandler();
		preferenceChangeHandler = new PreferenceChangeHandler();

		pendingTestMessages = new ArrayList<Integer>();

		handlerThread = new HandlerThread("SMCController_handler");
		handlerThread.start();
		testHandler = new TestMessageHandler(handlerThread.getLooper());

		try {
			ConfigProvider configProvider = SmartConnectSdk.getSMCPreferenceProfileManager();
			if (configProvider != null)
				activeProfile = configProvider.getActive();
		}
		catch (SmcException e) {
			e.printStackTrace();
		}
		activeInterfaceMonitor = createInterfaceMonitor();
		AidRecordManager.getInstance().initialize(ctx);
		EventCenter.getInstance().subscribe(OMPreferenceProfileChangeEvent.class, preferenceChangeHandler);
		EventCenter.getInstance().subscribe(OMConnectionProgressEvent.class, connectionProgressHandler);
		EventCenter.getInstance().subscribe(OMScreenEvent.class, screenHandler);
		EventCenter.getInstance().subscribe(OMConnectivityCheckEvent.class, new ConnectivityCheckHandler());

		EventCenter.getInstance().subscribe(OMWiFiRssiEvent.class, rssiHandler);

		// Runs on every construction. Because the job id is fixed, JobScheduler replaces any
		// existing job with that id.
		scheduleConnectivityCheckJob();
	}

	/**
	 * Lazily creates the single controller. The arguments are used only on the first call and
	 * ignored afterwards.
	 */
	public static NetworkQualityController getInstance(Context ctx, ConnectionManager nwmgr) {

		if (instance == null) {
			instance = new NetworkQualityController(ctx, nwmgr);
		}
		return instance;
	}

	/**
	 * Records the new Wi-Fi network. For iPass or managed-QoE networks it queues a mini test with
	 * obj=false, which tells the handler to skip the connectivity-test gate. Non-Wi-Fi networks
	 * leave activeNetwork and connectionMode unchanged.
	 */
	private void onConnected(OMConnectionProgressEvent progressEvent) {
		OmLogger.info("SMCController", "Received connected event");
		Network2 network;
		network = networkManager.getActiveNetwork();

		if (network != null && network instanceof WifiNetwork) {

			activeNetwork = (WifiNetwork) network;

			/*
			 * Perform Speed test on the network only if it is managed or an iPass network.
			 */
			if (activeNetwork.isIpassNetwork() || activeNetwork.getManagedQoEFlag()) {
				Message msg = new Message();
				// skip the connectivity check, the test is part of the connection flow
				msg.what = TEST_SPEED_RUN_MINI;
				msg.obj = false;
				testHandler.sendMessage(msg);
			}
			else {
				OmLogger.info("SMCController", "Don't perform Speed test, current network is not managed network");
			}
			// cache the source of the connection
			connectionMode = progressEvent.getConnectionMode();
		}
	}

	/**
	 * Stores the screen state used for test gating. On screen-on it starts a connectivity test
	 * only when more than 120000 ms has passed since the last one: with the last test at t=0,
	 * screen-on at 90 s does nothing and screen-on at 130 s tests.
	 */
	private void onScreenStateChanged(boolean turnOn) {
		screenOn = turnOn;

		long now = System.currentTimeMillis();
		if (screenOn && now > lastConnectivityTestTime + 120000L) {
			OmLogger.info("SMCController", "testConnectivity onScreenEvent when time elapsed");
			networkManager.testConnectivity();
			lastConnectivityTestTime = System.currentTimeMillis();
		}
	}

	/**
	 * Checks and schedules the Connectivity Check job.
	 */
	void scheduleConnectivityCheckJob() {
		// JobScheduler is only used from Lollipop up; below that nothing is scheduled. Job 101 is
		// persisted across reboots and runs about every 7 minutes. From N on, it has a 3-minute
		// flex window through the two-argument setPeriodic.
		if (DeviceInfo.getAndroidSdkVersion() >= Build.VERSION_CODES.LOLLIPOP) {
			ComponentName serviceName = new ComponentName(context, ConnectivityCheckService.class);
			JobInfo.Builder builder = new JobInfo.Builder(101, serviceName);
			builder.setPersisted(true);
			builder.setRequiresCharging(false);
			if (DeviceInfo.getAndroidSdkVersion() >= Build.VERSION_CODES.N) {
				long ONE_MIN = 1 * 60 * 1000;
				builder.setPeriodic(7 * ONE_MIN, 3 * ONE_MIN);
			}
			else {
				builder.setPeriodic(7 * 60 * 1000);
			}
			JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
			int result = jobScheduler.schedule(builder.build());
			if (result == JobScheduler.RESULT_SUCCESS)
				OmLogger.info("SMCController", "Connectivity Check job scheduled!");
			else
				OmLogger.error("SMCController", "Fail to Schedule Connectivity Check job!");
		}
	}

	/**
	 * Below the disconnect threshold with a known network, a busy interface triggers an immediate
	 * switch with reason 24. An idle interface instead arms TEST_RSSI_CHECK after the lag time, so
	 * a brief dip does not drop the link. At or above the threshold, or with no network, any
	 * pending check is cancelled. Example: with threshold -80 and lag 10 s, a reading of -85 on an
	 * idle interface schedules a recheck in 10000 ms, and a later reading of -70 removes it.
	 */
	private void onRssiChanged(int currRssi) {

		rssi = currRssi;

		if (activeProfile != null) {
			if (rssi < activeProfile.getDefaultDisconnectRSSIThreshold() && activeNetwork != null) {
				/*
				 * Disconnect right away when the active interface is in use, otherwise check the RSSI again once the
				 * disconnect lag time has elapsed.
				 */
				try {

					if (activeInterfaceMonitor != null && activeInterfaceMonitor.isActiveInterfaceInUse()) {
						OmLogger.warn("SMCController", String.format("Disconnecting from %s because RSSI is low", activeNetwork.getSsid()));
						// 24 is the reason code for an immediate low-RSSI switch; the delayed path
						// passes 23.
						networkManager.switchNetwork(SwitchMode.NONE, new Integer(24));
					}
					else {
						rssiDisconnectPending = true;
						testHandler.sendEmptyMessageDelayed(TEST_RSSI_CHECK,
								TimeUnit.SECONDS.toMillis(activeProfile.getDefaultRSSIDisconnectLagTime()));
					}
				}
				catch (SmcException e) {
					OmLogger.error("SMCController", e.toString());
				}
			}
			else if (rssiDisconnectPending) {
				rssiDisconnectPending = false;
				testHandler.removeMessages(TEST_RSSI_CHECK);
			}
		}
	}

	/**
	 * Records a scheduled type under lock. Duplicates only repeat the same removeMessages call
	 * later.
	 */
	private void trackPendingMessage(int msgType) {
		synchronized (lock) {
			pendingTestMessages.add(msgType);
		}
	}

	/**
	 * Returns null unless the profile exists, enables active interface monitoring and enables it
	 * for Wi-Fi. The monitor gets the profile's in and out byte thresholds plus a fixed 3000L
	 * argument.
	 */
	private ActiveInterfaceMonitor createInterfaceMonitor() {
		ActiveInterfaceMonitor aim = null;

		if (activeProfile != null && activeProfile.getIsActiveInterfaceMonitoring()
				&& activeProfile.getAIMForWiFi().isEnabled()) {
			aim = new ActiveInterfaceMonitor(activeProfile.getAIMForWiFi().getInBytesThreshold(),
					activeProfile.getAIMForWiFi().getOutBytesThreshold(),
					3000L);
		}
		return aim;
	}

	/**
	 * Runs when the lag timer fires. It first clears the pending flag so tests stop being
	 * deferred, then re-reads the latest rssi. Only if rssi is still below the threshold and a
	 * network is known does it switch away with reason 23.
	 */
	private void disconnectOnLowRssi() {
		rssiDisconnectPending = false;
		if (activeProfile != null && rssi < activeProfile.getDefaultDisconnectRSSIThreshold()) {
			try {
				if (activeNetwork != null) {
					OmLogger.warn("SMCController", String.format("Disconnecting from %s because RSSI is low", activeNetwork.getSsid()));
					networkManager.switchNetwork(SwitchMode.NONE,
							new Integer(23));
				}
			}
			catch (SmcException e) {
				OmLogger.error("SMCController", e.toString());
			}
		}
		else {
			OmLogger.info("SMCController",
					String.format("RSSI is above than threshold currently = %d", rssi));
		}
	}

	/**
	 * Clears per-connection state so nothing from the old network fires later: the RSSI timer,
	 * tracked QoE tests, a deferred test and the network reference. A running test is cancelled
	 * through speedTestManager.
	 */
	private void onDisconnected() {

		if (rssiDisconnectPending) {
			rssiDisconnectPending = false;
			testHandler.removeMessages(TEST_RSSI_CHECK);
		}
		cancelPendingMessages();

		pendingTestType = 0; // drop any deferred test
		activeNetwork = null;
		if (testRunning) {
			testRunning = false;
			OmLogger.info("SMCController", "Received disconnect event in between Speed test");
			speedTestManager.cancel();
		}
	}

	/**
	 * Removes only types recorded by trackPendingMessage. Messages posted directly, such as the
	 * mini test from onConnected or a 60 s reschedule, are not in the list.
	 */
	private void cancelPendingMessages() {
		synchronized (lock) {
			for (Integer msgType : pendingTestMessages) {
				testHandler.removeMessages(msgType.intValue());
			}
			pendingTestMessages.clear();
		}
	}

	/**
	 * Reloads the active profile and rebuilds the interface monitor. It then queues an immediate
	 * mini test when QoE is on, no test is running and Wi-Fi is active. Because obj is unset, the
	 * handler keeps the connectivity-test gate.
	 */
	private class PreferenceChangeHandler extends EventSubscriber<OMPreferenceProfileChangeEvent> {

		@Override
		public void onEvent(OMPreferenceProfileChangeEvent iEvent) {
			ConfigProvider configProvider = null;
			try {
				OmLogger.warn("SMCController", "Preference profile is changed");
				configProvider = SmartConnectSdk.getSMCPreferenceProfileManager();

				if (configProvider != null) {
					activeProfile = configProvider.getActive();
					activeInterfaceMonitor = createInterfaceMonitor(); // reset the interface monitoring
					// Schedule mini speed test once profile changed
					Network2 network;
					network = networkManager.getActiveNetwork();
					if (activeProfile != null && activeProfile.getIsQoECheckWiFi() && !testRunning
							&& network != null
							&& network instanceof WifiNetwork) {
						testHandler.sendEmptyMessage(TEST_SPEED_RUN_MINI);
					}
				}
			}
			catch (SmcException e) {
				OmLogger.error("SMCController", "PreferenceProfileChangeReceiver exception ", e.toString());

			}
		}
	}

	private class RssiHandler extends EventSubscriber<OMWiFiRssiEvent> {

		@Override
		public void onEvent(OMWiFiRssiEvent rssiEvent) {
			onRssiChanged(rssiEvent.getRssi());
		}
	}

	private class ScreenHandler extends EventSubscriber<OMScreenEvent> {

		@Override
		public void onEvent(OMScreenEvent screenEvent) {
			if (screenEvent != null) {
				onScreenStateChanged(screenEvent.isScreenOn());
			}
		}
	}

	/**
	 * Only Wi-Fi events are handled. RE_LOGIN and CONNECTED_WALLED are treated like a disconnect,
	 * which tears down tests and timers. CONNECTIVITY_CHECK_PASSED replays a test deferred by
	 * shouldRunSpeedTest.
	 */
	private class ConnectionProgressHandler extends EventSubscriber<OMConnectionProgressEvent> {

		@Override
		public void onEvent(OMConnectionProgressEvent progressEvent) {

			OmLogger.debug("SMCController", "OMConnectionProgressEvent " + progressEvent.getStatus().toString());
			if (progressEvent.getNetworkType() == NetworkType.WIFI) {
				if (progressEvent.getStatus() == ConnectionStatus.CONNECTED) {
					onConnected(progressEvent);
				}
				else if (progressEvent.getStatus() == ConnectionStatus.DISCONNECTED
						|| progressEvent.getStatus() == ConnectionStatus.RE_LOGIN
						|| progressEvent.getStatus() == ConnectionStatus.CONNECTED_WALLED) {
					onDisconnected();
				}
				else if (progressEvent.getStatus() == ConnectionStatus.CONNECTIVITY_CHECK_PASSED) {
					// Run the deferred test
					if (pendingTestType != 0) {
						testHandler.sendEmptyMessage(pendingTestType);
						pendingTestType = 0;
					}
				}

			}
		}
	}

	/**
	 * Receives the periodic job's broadcast and starts a connectivity test only when more than
	 * 300000 ms has passed since the last one. For example, a screen-on test at t=0 makes a job
	 * event at t=4 min skip.
	 */
	private class ConnectivityCheckHandler extends EventSubscriber<OMConnectivityCheckEvent> {

		@Override
		public void onEvent(OMConnectivityCheckEvent connEvent) {
			long now = System.currentTimeMillis();
			if (now > lastConnectivityTestTime + 300000L) {
				OmLogger.info("SMCController", "testConnectivity connectivityCheckEvent when time elapsed");
				networkManager.testConnectivity();
				lastConnectivityTestTime = System.currentTimeMillis();
			}
		}
	}
	/** Test types **/
	private static final int TEST_SPEED_RUN_FULL = 1;
	private static final int TEST_SPEED_RUN_MINI = 2;
	private static final int TEST_LATENCY_RUN = 3;

	/**
	 * Distinct from the test types, so removeMessages(TEST_RSSI_CHECK) leaves queued tests alone.
	 * handleMessage runs it without the speed-test gating.
	 */
	private static final int TEST_RSSI_CHECK = 10;

	/**
	 * Runs on handlerThread, so tests and RSSI checks execute one at a time there. It reads fields
	 * that bus callbacks also write.
	 */
	class TestMessageHandler extends Handler {

		TestMessageHandler(Looper looper) {
			super(looper);
		}

		/**
		 * Checks gates in order. Screen off defers the test until CONNECTIVITY_CHECK_PASSED. If
		 * the connectivity gate applies and the last test is older than 5 minutes, a connectivity
		 * test starts and the test is deferred until it passes. A busy interface or a pending RSSI
		 * disconnect retries in 60 s. Otherwise the test may run. Example: screen on, last
		 * connectivity test 6 minutes ago, full test requested: a connectivity test runs now and
		 * the full test waits for the pass event.
		 */
		private boolean shouldRunSpeedTest(Message msg, boolean shouldConnChk) {
			boolean runTest = false;
			/*
			 * Let speed test run only when screen is on, otherwise keep it for later
			 */
			if (!screenOn) {
				pendingTestType = msg.what; // track the message
			}
			else if (shouldConnChk && System.currentTimeMillis() > lastConnectivityTestTime + 300000L) {
				OmLogger.info("SMCController", "testConnectivity before running speed test");
				networkManager.testConnectivity();
				lastConnectivityTestTime = System.currentTimeMillis();
				pendingTestType = msg.what;
			}
			else if (activeInterfaceMonitor != null && activeInterfaceMonitor.isActiveInterfaceInUse() || rssiDisconnectPending) {
				// reschedule the test
				testHandler.sendEmptyMessageDelayed(msg.what, 60000L);
				OmLogger.info("SMCController", "Active interface is busy defer Speed Test for time being");
			}
			else {
				runTest = true;
			}

			return runTest;
		}

		@Override
		public void handleMessage(Message msg) {
			boolean runTest;
			switch (msg.what) {
				case TEST_SPEED_RUN_FULL:
					runTest = shouldRunSpeedTest(msg, true);
					if (runTest) {
						OmLogger.info("SMCController", "Start full Speed Test");
						startSpeedTest(SmartConnectConfig.SpeedTestMode.FULL_TEST);
					}
					break;
				case TEST_SPEED_RUN_MINI:
					// obj=false from onConnected skips the connectivity gate. Messages without a
					// Boolean obj keep the gate.
					boolean shouldConnChk = true;
					if (msg.obj != null && msg.obj instanceof Boolean) {
						shouldConnChk = (Boolean) msg.obj;
					}
					runTest = shouldRunSpeedTest(msg, shouldConnChk);
					if (runTest) {
						OmLogger.info("SMCController", "Start mini Speed Test");
						startSpeedTest(SmartConnectConfig.SpeedTestMode.MINI_TEST);
					}
					break;
				case TEST_LATENCY_RUN:
					runTest = shouldRunSpeedTest(msg, true);
					if (runTest) {
						OmLogger.info("SMCController", "Start latency Speed Test");
						startLatencyTest();
					}
					break;
				// Fires after the RSSI lag time armed by onRssiChanged.
				case TEST_RSSI_CHECK:
					OmLogger.info("SMCController", "checking for RSSI above than threshold or not");
					disconnectOnLowRssi();
					break;
				default:
					OmLogger.error("SMCController", "received:", msg.what);
			}
		}
	}

	/**
	 * Skips without a log when a test is running or no network is known. testRunning is set before
	 * the start call, so a later message cannot start a second test.
	 */
	private void startSpeedTest(SmartConnectConfig.SpeedTestMode mode) {
		if (!testRunning) {
			if (activeNetwork != null) {
				testRunning = true;
				speedTestManager.startTest(new SpeedTestListener(), mode);
			}
		}
	}

	/**
	 * Only the upload-completed and connection-failed states end a test; any other state only
	 * resets pendingTestType. A failed test that still measured latency is checked with
	 * isUploadCompleted=false, so the average RTT rule is applied first.
	 */
	private class SpeedTestListener implements SpeedTestRunner.TestResultListener {

		@Override
		public void onNotify(SpeedTestStats stats) {
			String state = stats.getState();
			pendingTestType = 0; // reset the type of test to run

			if (state.equals("com.fendaTro.OpenMobile.UPLOAD_TEST_COMPLETED")) {
				testRunning = false;
				OmLogger.info("SMCController", "Speed test completed");
				checkSpeedTestQoe(stats, true);
			}
			else if (state.equals("com.fendaTro.OpenMobile.CONNECTION_TEST_FAILED")) {
				testRunning = false;
				if (stats.getLatency() > 0) {
					checkSpeedTestQoe(stats, false);
				}
				else {
					OmLogger.info("SMCController", "Speed test failed");
				}
			}
		}
	}

	/**
	 * On failure no QoE decision is made. A connectivity test starts instead, and
	 * lastConnectivityTestTime is not updated.
	 */
	private class LatencyTestListener implements SpeedTestRunner.LatencyTestCallback {

		@Override
		public void onNotify(LatencyTestStats stats) {
			String state = stats.getState();
			pendingTestType = 0; // reset the type of test to run
			if (state.equals("com.fendaTro.OpenMobile.LATENCY_TEST_COMPLETED")) {
				testRunning = false;
				OmLogger.info("SMCController", "latency Speed test completed");
				checkLatencyQoe(stats);
			}
			else if (state.equals("com.fendaTro.OpenMobile.CONNECTION_TEST_FAILED")) {
				testRunning = false;
				// Test failed, check connectivity
				OmLogger.info("SMCController", "Speed test failed, check connectivity");
				networkManager.testConnectivity();
			}
		}
	}

	/**
	 * Uses the same guards as startSpeedTest. Sharing testRunning means a latency test and a speed
	 * test never overlap.
	 */
	private void startLatencyTest() {
		if (!testRunning) {
			if (activeNetwork != null) {
				testRunning = true;
				speedTestManager.startLatencyTest(new LatencyTestListener());
			}
		}
	}

	/**
	 * Returns whether QoE check is allowed on the given network for the given connection source.
	 * 
	 * @param network
	 * @param source
	 * @return boolean
	 */
	static boolean isQoeCheckAllowed(WifiNetwork network, ConnectionSource source) {
		// A null network falls to the else branch and is allowed; the callers here always pass a
		// non-null one. Example: an auto-connectable, non-preferred network reached through a
		// source other than USER_CONN returns true.
		boolean isAllowed = false;
		// Skip QoE check on networks neither auto-connectable nor managed, on user initiated connections
		// and on preferred networks without managed QoE flag
		if (network != null && ((!network.isAutoConnectable() && !network.getManagedQoEFlag())
				|| source == ConnectionSource.USER_CONN
				|| (network.getPreferredFlag() && !network.getManagedQoEFlag()))) {
			OmLogger.info(
					"SMCController",
					String.format(
							"Don't perform QoE check because current network is user initiated or preferred network, having managed = %b",
							network.getManagedQoEFlag()));
		}
		else {
			isAllowed = true;
		}
		return isAllowed;
	}

	/**
	 * Re-reads the active network instead of trusting the field. It disconnects with reason 21
	 * only when the screen is on and latency exceeds the threshold. With the screen off or a
	 * passing result, it schedules a tracked latency test after the interval, in seconds. Example:
	 * with threshold 100, a latency of 150.0 with the screen on disconnects, while 80.0 with
	 * interval 600 retests in 600000 ms.
	 */
	private void checkLatencyQoe(LatencyTestStats stats) {

		Network2 activeNetwork = networkManager.getActiveNetwork();

		if (activeNetwork != null && activeNetwork instanceof WifiNetwork) {
			this.activeNetwork = (WifiNetwork) activeNetwork;
			if (!isQoeCheckAllowed(this.activeNetwork, connectionMode))
				return;

			try {
				OmLogger.info("SMCController",
						"Latency Speed test stats ::", Float.toString(stats.getLatency()));
				if (activeProfile != null) {

					ConnectionThresholds qoeThreshold = activeProfile.getQoEWiFiParam();

					if (activeProfile.getIsQoECheckWiFi() && qoeThreshold != null) {
						if (screenOn && activeProfile.getQoEWiFiParam().getLatencyThreshold() < stats.getLatency()) {
							OmLogger.info(
									"SMCController",
									String.format(
											"QoE failed on current network because required latency= %d is better quality than actual latency= %.01f disconnecting from network=%s",
											qoeThreshold.getLatencyThreshold(),
											stats.getLatency(),
											this.activeNetwork != null ? this.activeNetwork.getSsid() : ""));

							networkManager.disconnect(this.activeNetwork, true,
									new Integer(REASON_QOE_FAILED));
						}
						else {
							OmLogger.info("SMCController", "Current network pass QoE threshold or screen off");
							// schedule the next QoE check
							if (activeProfile.getQoECheckIntervalWiFi() > 0) {
								int qoeCheckInterval = activeProfile.getQoECheckIntervalWiFi();
								trackPendingMessage(TEST_LATENCY_RUN);
								testHandler.sendEmptyMessageDelayed(TEST_LATENCY_RUN, TimeUnit.SECONDS.toMillis(qoeCheckInterval));
							}
						}
					}
					else {
						OmLogger.info("SMCController", "QoE check is not enabled for this preference profile");
					}

				}
				else {
					OmLogger.warn("SMCController", "Preference profile doesn't exist");
				}
			}
			catch (SmcException ex) {
				OmLogger.warn("SMCController", ex.toString());
			}
		}
	}

	private void checkSpeedTestQoe(SpeedTestStats stats, boolean isUploadCompleted) {

		Network2 activeNetwork = networkManager.getActiveNetwork();

		if (activeNetwork != null && activeNetwork instanceof WifiNetwork) {

			this.activeNetwork = (WifiNetwork)activeNetwork;
			if (!isQoeCheckAllowed(this.activeNetwork, connectionMode))
				return;

			try {

				OmLogger.info("SMCController", "Speed test stats ::", stats.toString());
				if (activeProfile != null) {

					ConnectionThresholds qoeThreshold = activeProfile.getQoEWiFiParam();

					if (activeProfile.getIsQoECheckWiFi() && qoeThreshold != null) {
						// Multiplying by 0.000976562, about 1/1024, rescales the rates before they
						// are compared with the thresholds; 2048 becomes about 2.0.
						double downloadSpeed = stats.getAverageDownloadRate() * 0.000976562;
						double uploadSpeed = stats.getAverageUploadRate() * 0.000976562;

						// Only for a failed test: an average RTT at or above the latency threshold
						// disconnects immediately.
						if (!isUploadCompleted && qoeThreshold.getLatencyThreshold() <= stats.getAverageRttTime()) {
							OmLogger.info("SMCController", String.format(
									"QoE failed on current network because required latency= %d is better quality than actual average latency= %.01f disconnecting from network=%s",
									qoeThreshold.getLatencyThreshold(),
									stats.getAverageRttTime(), this.activeNetwork != null ? this.activeNetwork.getSsid() : ""));
							networkManager.disconnect(this.activeNetwork, true, new Integer(REASON_QOE_FAILED));
						}
						else if (!(qoeThreshold.getLatencyThreshold() >= stats.getLatency()
								&& (downloadSpeed >= qoeThreshold.getDownloadSpeedThreshold()
								|| uploadSpeed >= qoeThreshold.getUploadSpeedThreshold()))) {
							// Reached when latency exceeds the threshold or both speeds fall
							// short; one speed meeting its threshold is enough to pass. Example:
							// with thresholds of latency 100, download 5 and upload 1, latency 60
							// with download 3 and upload 2 passes, while latency 120 fails.
							OmLogger.info(
									"SMCController",
									String.format(
											"QoE failed on current network because required latency= %d, downloadRate=%d, uploadRate=%d  is better quality than actual latency= %.01f, downloadRate=%.01f, uploadRate=%.01f disconnecting from network= %s",
											qoeThreshold.getLatencyThreshold(),
											qoeThreshold.getDownloadSpeedThreshold(),
											qoeThreshold.getUploadSpeedThreshold(),
											stats.getLatency(), downloadSpeed, uploadSpeed,
											this.activeNetwork != null ? this.activeNetwork.getSsid() : ""));
							networkManager.disconnect(this.activeNetwork, true,
									new Integer(REASON_QOE_FAILED));
						}
						else {
							OmLogger.info("SMCController", "Current network pass QoE threshold");
							// schedule the next QoE check
							if (activeProfile.getQoECheckIntervalWiFi() > 0) {
								int qoeCheckInterval = activeProfile.getQoECheckIntervalWiFi();
								// The next test type follows the profile's Wi-Fi speed test mode.
								// Each is tracked so that a disconnect or suspend can cancel it.
								switch (activeProfile.getSpeedTestModeOnWiFi()) {
									case LATENCY_ONLY:
										trackPendingMessage(TEST_LATENCY_RUN);
										testHandler.sendEmptyMessageDelayed(TEST_LATENCY_RUN,
												TimeUnit.SECONDS.toMillis(qoeCheckInterval));
										break;
									case MINI_TEST:
										trackPendingMessage(TEST_SPEED_RUN_MINI);
										testHandler.sendEmptyMessageDelayed(TEST_SPEED_RUN_MINI,
												TimeUnit.SECONDS.toMillis(qoeCheckInterval));
										break;
									case FULL_TEST:
										trackPendingMessage(TEST_SPEED_RUN_FULL);
										testHandler.sendEmptyMessageDelayed(TEST_SPEED_RUN_FULL,
												TimeUnit.SECONDS.toMillis(qoeCheckInterval));
										break;
									default:
										OmLogger.warn("SMCController", "Unknown Speed test mode");
								}
							}
						}
					}
					else {
						OmLogger.info("SMCController",
								"QoE check is not enabled for this preference profile or this network");
					}
				}
				else {
					OmLogger.warn("SMCController", "Preference profile doesn't exist");
				}

			}
			catch (SmcException ex) {
				OmLogger.warn("SMCController", ex.toString());
			}
		}
	}

	/**
	 * Reason code passed to disconnect when a QoE check fails.
	 */
	private static final int REASON_QOE_FAILED = 21;

	/**
	 * Re-subscribes the two handlers that onSuspendState drops and rebuilds the monitor from the
	 * current profile. Connection, screen and job events stay subscribed throughout.
	 */
	public void onResumeState() {

		// register for Open Mobile event
		EventCenter.getInstance().subscribe(OMPreferenceProfileChangeEvent.class, preferenceChangeHandler);

		EventCenter.getInstance().subscribe(OMWiFiRssiEvent.class, rssiHandler);
		activeInterfaceMonitor = createInterfaceMonitor();
	}

	/**
	 * Cancels tracked tests and stops profile and RSSI updates. With the monitor null, the
	 * busy-interface gates treat the interface as idle.
	 */
	public void onSuspendState() {
		// cancel scheduled messages
		cancelPendingMessages();

		EventCenter.getInstance().unsubscribe(preferenceChangeHandler);

		EventCenter.getInstance().unsubscribe(rssiHandler);
		activeInterfaceMonitor = null;
	}
}
