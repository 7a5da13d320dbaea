package com.fendatro.smartconnect.autoconnect;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.fendatro.smartconnect.ConfigProvider;
import com.fendatro.smartconnect.ConnectionThresholds;
import com.fendatro.smartconnect.SmartConnectConfig;
import com.fendatro.smartconnect.SmartConnectConfig.SelectionMode;
import com.fendatro.smartconnect.SmartConnectConfig.SpeedTestMode;
import com.fendatro.smartconnect.SmartConnectSdk;
import com.fendatro.smartconnect.SmcException;
import com.fendatro.smartconnect.SpeedTestResult;
import com.fendatro.smartconnect.nettest.LatencyTestStats;
import com.fendatro.smartconnect.nettest.SpeedTestRunner;
import com.fendatro.smartconnect.nettest.SpeedTestRunner.LatencyTestCallback;
import com.fendatro.smartconnect.nettest.SpeedTestRunner.TestResultListener;
import com.fendatro.smartconnect.nettest.SpeedTestStats;
import com.sollevel.activation.ConnectionState;
import com.sollevel.bus.EventCenter;
import com.sollevel.conn.ConnectionManager;
import com.sollevel.conn.ConnectionManager.QoEResult;
import com.sollevel.conn.util.NetworkUtil;
import com.sollevel.events.OMConnectivityEvent;
import com.sollevel.events.OMConnectivityEvent.Source;
import com.sollevel.events.OMPreferenceProfileChangeEvent;
import com.sollevel.events.OMScreenEvent;
import com.sollevel.events.OMSpeedTestCompleteEvent;
import com.sollevel.subscriber.EventSubscriber;
import com.sollevel.util.ActiveInterfaceMonitor;
import com.sollevel.util.OmLogger;

import java.util.Hashtable;
import java.util.concurrent.TimeUnit;

/**
 * Environment monitor runs the speed test for each mobile network type,
 * caches the results and evaluates the QoE of a connection against them.
 */
class EnvironmentMonitor implements ConnectionManager.QoEHandler,
        ConnectionManager.ConnectionSwitchHandler
{
    /**
     * Message codes for MonitorHandler. Both must stay nonzero because pendingMessage uses 0 to
     * mean nothing is deferred.
     */
    private static final int NETWORK_MONITOR = 1;
    private static final int RETEST_MONITOR = 2;
    private static final String TAG = "SMCEnvironmentMonitor";
    private final com.fendatro.smartconnect.autoconnect.ConnectionManager networkManager;
    /**
     * The thread and handler are static. Each new EnvironmentMonitor starts another thread and
     * replaces the handler that every instance uses.
     */
    private static HandlerThread speedTestThread;
    private static MonitorHandler monitorHandler;

    private ActiveInterfaceMonitor cellularMonitor;
    private ActiveInterfaceMonitor wifiMonitor;

    private SpeedTestRunner speedTestRunner;
    private ConnectivityListener connectivityListener;
    private ScreenEventListener screenListener;
    private PreferenceProfileChangeListener profileChangeListener;

    private final Context context;

    private boolean testRunning = false;
    private long testStartTime;
    /**
     * Holds only the last message deferred while the screen was off or cellular was busy; a newer
     * one overwrites an older one. 0 means none.
     */
    private static int pendingMessage = 0;
    /**
     * Keyed by MDS network type. It holds one result per type, and each new result replaces the
     * old one.
     */
    Hashtable<Integer, SpeedTestResult> qoeCache = new Hashtable<Integer, SpeedTestResult>();
    private boolean screenOn = true;
    /**
     * The network type the next result is filed under and that the QoE checks compare against. It
     * is rewritten by monitorCellular, onSpeedTestComplete and checkActiveInterfaceFreeOrNot.
     */
    int mdsNetworkType;
    /**
     * Null when there is no provider or the fetch failed. Every QoE check then returns NONE and no
     * cellular monitoring is subscribed.
     */
    SmartConnectConfig profile;

    EnvironmentMonitor(Context context, com.fendatro.smartconnect.autoconnect.ConnectionManager networkManager)
    {
        this.context = context;
        this.networkManager = networkManager;
        try
        {
            ConfigProvider profileManager = SmartConnectSdk
                    .getSMCPreferenceProfileManager();
            if (profileManager != null)
            {
                profile = profileManager.getActive();
            }
        }
        catch (SmcException e)
        {
            OmLogger.warn(TAG, "Error in fetching preference profile", e.toString());
        }
        cellularMonitor = createCellularMonitor();
        wifiMonitor = createWifiMonitor();
        speedTestRunner = new SpeedTestRunner(this.context, false);

        connectivityListener = new ConnectivityListener();
        screenListener = new ScreenEventListener();
        profileChangeListener = new PreferenceProfileChangeListener();

        // The handler thread is started before any subscription or initial test, because test
        // results and profile changes post to or clear monitorHandler.
        speedTestThread = new HandlerThread("SMCEnvironment_handler");
        speedTestThread.start();
        monitorHandler = new MonitorHandler(speedTestThread.getLooper());
        if (profile != null && profile.getPerformSpeedTestOnBearerChangeFlag())
        {
            EventCenter.getInstance().subscribe(OMConnectivityEvent.class,
                    connectivityListener);
            EventCenter.getInstance().subscribe(OMScreenEvent.class,
                    screenListener);
            Network2 network = this.networkManager.getActiveNetwork();
            if (network instanceof MobileNetwork)
            {
                monitorCellular((MobileNetwork) network);
            }
        }
        // Subscribed whatever the bearer-change flag says, so a later profile can turn cellular
        // monitoring on.
        EventCenter.getInstance().subscribe(
                OMPreferenceProfileChangeEvent.class,
                profileChangeListener);
    }

    /**
     * Store the latency test result in cache
     * 
     * @param stats
     *            test stats to be stored
     */
    private void storeLatencyResult(LatencyTestStats stats)
    {
        // Replaces any cached entry for this type. It is stamped with the test's start time, not
        // its completion time, so expiry counts from the start.
        qoeCache.put(mdsNetworkType, new SpeedTestResult(stats, testStartTime));
        scheduleRetest();
    }

    /**
     * Store the speed test result in cache
     * 
     * @param stats
     *            test stats to be stored
     */
    private void storeSpeedTestResult(SpeedTestStats stats)
    {
        qoeCache.put(mdsNetworkType, new SpeedTestResult(stats, testStartTime));
        scheduleRetest();
    }

    /**
     * Pass test result to the network manager for bearer selection
     * 
     * @param result
     *            test result to be passed
     */
    private void applyTestResult(SpeedTestResult result)
    {
        // Full speed test stats go to the SpeedTestStats overload of notifyQualityUpdate;
        // latency-only stats go to the LatencyTestStats one.
        LatencyTestStats stats = result.getTestStats();
        if (stats instanceof SpeedTestStats)
        {
            networkManager.notifyQualityUpdate((SpeedTestStats) stats);
        }
        else
        {
            networkManager.notifyQualityUpdate(stats);
        }
    }

    /**
     * In this method first we get the test result from cache if it is there
     * if it is not there the call runSpeedTest to find out if it will latency or speed test
     * @param network
     *          mobile network
     */
    private void monitorCellular(MobileNetwork network)
    {

        /*
         * If device has cellular network then we will perform auto test
         */

        mdsNetworkType = network.getMdsNetworkType();
        OmLogger.debug(TAG, String.format("Current mdsNetworkType network %d",
                mdsNetworkType));
        // Requires a non-null profile. A cached result younger than the cellular cache interval is
        // reused without testing. For example, an interval of 4 hours keeps a result for
        // 14,400,000 ms after its test started.
        if (qoeCache.get(mdsNetworkType) != null)
        {
            SpeedTestResult result = qoeCache.get(mdsNetworkType);
            // this result is stored in cache
            long timeInSeconds = result.getTimeStamp()
                    + TimeUnit.HOURS.toMillis(profile.getQoECacheIntervalCellular());

            // The sum is an expiry instant in milliseconds. At or after that instant the entry is
            // dropped and a new test runs.
            if (timeInSeconds > System.currentTimeMillis())
            {
                OmLogger.info(TAG, "For this network Cellular QoE exist");
                applyTestResult(result);
            }
            else
            {
                OmLogger.info(TAG, "Cellular QoE expired for network %d",
                        mdsNetworkType);
                qoeCache.remove(mdsNetworkType);
                runSpeedTest(profile.getSpeedTestModeOnCellular());
            }
        }
        else
        {
            runSpeedTest(profile.getSpeedTestModeOnCellular());
        }

    }

    /**
     * we will start the test depending on the type of the test.
     * 
     * 
     * @param testMode
     *            type of the test
     */
    private void runSpeedTest(SmartConnectConfig.SpeedTestMode testMode)
    {

        // NONE and any unlisted mode fall back to a latency test, so cellular monitoring always
        // runs some test.
        switch (testMode)
        {
        case LATENCY_ONLY:
            startLatencyTest();
            break;

        case MINI_TEST:
            startSpeedTest(SmartConnectConfig.SpeedTestMode.MINI_TEST);
            break;

        case FULL_TEST:
            startSpeedTest(SmartConnectConfig.SpeedTestMode.FULL_TEST);
            break;

        default:
            // None
            startLatencyTest();
        }
    }

    /**
     * Unregister connectivity, screen and preference profile listeners
     */
    void unregisterListeners()
    {
        EventCenter.getInstance().unsubscribe(connectivityListener);
        EventCenter.getInstance().unsubscribe(screenListener);
        EventCenter.getInstance().unsubscribe(profileChangeListener);
    }

    /**
     * on complete of event we get the start time qoe and store in cache on
     * successfull termination of test
     * 
     * @param event
     *            event on complete of test
     * @param network
     *            mobile network
     */
    void onSpeedTestComplete(OMSpeedTestCompleteEvent event, MobileNetwork network)
    {
        // Start time and network type come from the event, so the result is filed under the
        // event's network rather than the one last monitored.
        testStartTime = event.getStartTime();
        mdsNetworkType = network.getMdsNetworkType();
        if (event.getTestMode() == SmartConnectConfig.SpeedTestMode.LATENCY_ONLY)
        {
            storeLatencyResult((LatencyTestStats) event.getSMCSpeedTestStats());
        }
        else
        {
            storeSpeedTestResult(event.getSMCSpeedTestStats());
        }
    }

    /**
     * Method to check if active interface is free or not for connection 
     * @return true if free else false
     */
    public boolean checkActiveInterfaceFreeOrNot()
    {
        // if device was connected over cellular and then we have received a
        // speed
        // test triggering event, so need perform speed test
        // Check for the AIM monitoring and then start speed test accordingly

        if (testRunning)
        {
            // While a test runs the interface counts as free, and no further checks or tests
            // start.
            return true;
        }

        Network2 activeNetwork = networkManager.getActiveNetwork();
        if (activeNetwork instanceof MobileNetwork)
        {
            // Set before the busy check, so later QoE checks compare against this network's cache
            // entry even when the interface is busy.
            mdsNetworkType = ((MobileNetwork) activeNetwork)
                    .getMdsNetworkType();
            if (isCellularFree())
            {
                if (profile != null && (profile.getType() == SmartConnectConfig.SelectionMode.ALWAYS_BEST_CONNECTED
                        || profile.getPerformSpeedTestOnBearerChangeFlag()))
                {
                    // Reuses a fresh cached result or starts a test. This also runs for
                    // always-best-connected profiles when the bearer-change flag is off.
                    monitorCellular((MobileNetwork) activeNetwork);
                }
                return true;
            }
            else
            {
                OmLogger.info(TAG,
                        "Active interface is use, will not auto-connect now");
                return false;
            }
        }
        else if (activeNetwork instanceof WifiNetwork)
        {
            if (isWifiFree())
            {
                return true;
            }
            else
            {
                OmLogger.info(TAG,
                        "Active interface in use, will not auto-connect now");
                return false;
            }
        }
        else
        {
            OmLogger.info(TAG, "No active network currently");
            // With no active network nothing is in use, so auto-connect may go ahead.
            return true;
        }
    }

    /**
     * calling method of check QoE of connection on performing latency check and
     * Speed check and comparing with the profile parameter using this Method
     * 
     * @param testStats
     *            in SMCSpeedTestStats
     * 
     * @return quality of quality of connection
     */
    @Override
    public QoEResult checkQoEofConnection(LatencyTestStats testStats)
    {

        // currently this is very crude method to check the bearer is good or
        // not
        // this can be changed based on any other algorithm
        // we we will evaluate bearer only if config has mentioned this to
        // evaluate
        QoEResult isSuccess = QoEResult.NONE;

        // Without a profile nothing is evaluated. In the other modes, with the Wi-Fi QoE check
        // off, the result also stays NONE.
        if (profile == null)
        {
            return QoEResult.NONE;
        }

        SpeedTestResult qoeCellResult = qoeCache.get(mdsNetworkType);
        if (profile.getType() == SelectionMode.ALWAYS_BEST_CONNECTED)
        {

            // A cached latency of 0 counts as no cellular result, and Wi-Fi then wins by default.
            if (qoeCellResult != null && qoeCellResult.getLatency() != 0)
            {

                // Cellular latency is scaled by the configured percentage before the comparison.
                // For example, 200 at 80 % gives 160, so a Wi-Fi latency of 160 or less wins, ties
                // included.
                float modifiedLatency = qoeCellResult.getLatency()
                        * profile.getCellularLatencyPercentage() / 100;

                if (modifiedLatency >= testStats.getLatency())
                {
                    OmLogger.info(
                            TAG,
                            "WiFi Network have better QoE, switching primary interface to WiFi");
                    isSuccess = QoEResult.ABOVE_CELLULAR;
                }
                else
                {
                    OmLogger.info(
                            TAG,
                            String.format(
                                    "Cellular network %d  latency= %.01f has better quality than wifi network latency= %.01f",
                                    mdsNetworkType, modifiedLatency,
                                    testStats.getLatency()));
                    isSuccess = QoEResult.LESS_THAN_CELLULAR;
                }
            }
            else
            {
                OmLogger.info(TAG, "Cellular QoE doesn't exist");
                isSuccess = QoEResult.ABOVE_CELLULAR;
            }
        }
        else
        {
            if (profile.getIsQoECheckWiFi())
            {

                ConnectionThresholds thresholds = profile.getQoEWiFiParam();
                if (thresholds != null)
                {
                    // Reached when Wi-Fi latency is at or above the threshold. Wi-Fi still wins if
                    // a known, nonzero cellular latency is at least as high as Wi-Fi's; otherwise
                    // it fails the threshold.
                    if (thresholds.getLatencyThreshold() <= testStats
                            .getLatency())
                    {
                        if (!(qoeCellResult != null
                                && qoeCellResult.getLatency() != 0 && qoeCellResult
                                    .getLatency() >= testStats.getLatency()))
                        {
                            OmLogger.info(
                                    TAG,
                                    String.format(
                                            "QoE failed on current network because required latency= %d is quality than actual latency= %.01f and current cellular latency",
                                            thresholds.getLatencyThreshold(),
                                            testStats.getLatency()));
                            isSuccess = QoEResult.LESS_THAN_THRESHOLD;
                        }
                        else
                        {
                            OmLogger.info(
                                    TAG,
                                    "WiFi latency is lower than threshold but it's better than cellular network, switching primary interface to WiFi");
                            isSuccess = QoEResult.ABOVE_CELLULAR;
                        }
                    }
                    else
                    {
                        OmLogger.warn(TAG,
                                "QoE check is enabled but QoE WiFi params are not set");
                        // A Wi-Fi latency below the threshold passes.
                        isSuccess = QoEResult.ABOVE_THRESHOLD;
                    }
                }
                else
                {
                    OmLogger.warn(TAG,
                            "QoE check is enabled but QoE WiFi params are not set");
                    isSuccess = QoEResult.ABOVE_THRESHOLD;
                }
            }

        }

        return isSuccess;
    }

    /**
     * calling method of check QoE of connection on performing Speed check and
     * comparing with the profile parameter
     * 
     * @param testStats
     *            in SMCSpeedTestStats
     * @return quality of quality of connection
     */
    @Override
    public QoEResult checkQoEofConnection(SpeedTestStats testStats)
    {

        // currently this is very crude method to check the bearer is good or
        // not
        // this can be changed based on any other algorithm
        // we we will evaluate bearer only if config has mentioned this to
        // evaluate
        QoEResult isSuccess = QoEResult.NONE;

        if (profile == null)
        {
            return QoEResult.NONE;
        }

        if (profile.getType() == SelectionMode.ALWAYS_BEST_CONNECTED)
        {

            SpeedTestResult qoeCellResult = qoeCache.get(mdsNetworkType);
            double averageDownloadRate = testStats.getAverageDownloadRate();
            double averageUploadRate = testStats.getAverageUploadRate();

            if (qoeCellResult != null)
            {

                float modifiedLatency = qoeCellResult.getLatency()
                        * profile.getCellularLatencyPercentage() / 100;

                // Wi-Fi wins only when scaled cellular latency is at least Wi-Fi latency and Wi-Fi
                // beats cellular in download or upload; every other case keeps cellular. Unlike
                // the latency-only check, a cached latency of 0 is not skipped here and scales to
                // 0.
                if (!(modifiedLatency >= testStats.getLatency() && (qoeCellResult
                        .getDownloadRate() < averageDownloadRate || qoeCellResult
                        .getUploadRate() < averageUploadRate)))
                {
                    OmLogger.info(
                            TAG,
                            String.format(
                                    "Cellular network %d  latency= %.01f, downloadRate= %.01f, uploadRate= %.01f has better quality than"
                                            + "wifi network latency= %.01f downloadRate= %.01f, uploadRate= %.01f",
                                    mdsNetworkType, modifiedLatency,
                                    qoeCellResult.getDownloadRate(),
                                    qoeCellResult.getUploadRate(),
                                    testStats.getLatency(), averageDownloadRate,
                                    averageUploadRate));
                    isSuccess = QoEResult.LESS_THAN_CELLULAR;
                }
                else
                {
                    OmLogger.info(TAG,
                            "WiFi Network has better QoE than cellular, switching primary interface to WiFi");
                    isSuccess = QoEResult.ABOVE_CELLULAR;
                }
            }
            else
            {
                OmLogger.info(TAG, "Cellular Network QoE doesn't exist");
                isSuccess = QoEResult.ABOVE_CELLULAR;
            }
        }
        else
        {
            if (profile.getIsQoECheckWiFi())
            {

                ConnectionThresholds thresholds = profile.getQoEWiFiParam();
                if (thresholds != null)
                {
                    // Rates are multiplied by 0.000976562, about 1/1024, before the threshold
                    // comparison; for example, 2048 becomes 2.0. The cellular comparison above
                    // uses unscaled rates.
                    double downloadRate = testStats.getAverageDownloadRate()
                            * 0.000976562;
                    double uploadRate = testStats.getAverageUploadRate()
                            * 0.000976562;

                    // Passes only when latency is within the threshold and at least one scaled
                    // rate exceeds its threshold. A latency equal to the threshold still passes.
                    if (!(thresholds.getLatencyThreshold() >= testStats
                            .getLatency() && (thresholds
                            .getDownloadSpeedThreshold() < downloadRate || thresholds
                            .getUploadSpeedThreshold() < uploadRate)))
                    {
                        OmLogger.info(
                                TAG,
                                String.format(
                                        "QoE failed on current network because required latency= %d, downloadRate=%d, "
                                                + "uploadRate=%d  is better quality than actual "
                                                + "latency= %.01f, downloadRate=%.01f, uploadRate=%.01f",
                                        thresholds.getLatencyThreshold(),
                                        thresholds.getDownloadSpeedThreshold(),
                                        thresholds.getUploadSpeedThreshold(),
                                        testStats.getLatency(), downloadRate,
                                        uploadRate));
                        isSuccess = QoEResult.LESS_THAN_THRESHOLD;
                    }
                    else
                    {
                        OmLogger.info(
                                TAG,
                                "WiFi Network has better QoE than threshold, switching primary interface to WiFi");
                        isSuccess = QoEResult.ABOVE_THRESHOLD;

                    }
                }
                else
                {
                    OmLogger.warn(TAG,
                            "QoE check is enabled but QoE WiFi params are not set");
                    isSuccess = QoEResult.ABOVE_THRESHOLD;
                }
            }
        }
        return isSuccess;
    }

    /**
     * return depending on the selection of speed test either latency ,mini or
     * full test
     * 
     * @return SpeedTestMode evaluated user selection for speed test
     */

    @Override
    public SpeedTestMode getSpeedTestMode()
    {
        if (profile == null)
        {
            return SmartConnectConfig.SpeedTestMode.NONE;
        }
        else
        {
            // Always-best-connected profiles use the cellular test mode; all other profiles use
            // the Wi-Fi test mode.
            if (profile.getType() == SelectionMode.ALWAYS_BEST_CONNECTED)
            {
                return profile.getSpeedTestModeOnCellular();
            }
            else
            {
                return profile.getSpeedTestModeOnWiFi();
            }
        }
    }

    @Override
    public void notifyConnectionSwitch()
    {
        // A switch cancels any running test and clears testRunning, so the next request can start
        // a new one.
        cancelSpeedTest();
    }

    /**
     * Updates the monitoring settings when the preference profile changes
     */
    private class PreferenceProfileChangeListener extends
            EventSubscriber<OMPreferenceProfileChangeEvent>
    {
        @Override
        public void onEvent(OMPreferenceProfileChangeEvent event)
        {
            try
            {
                ConfigProvider profileManager = SmartConnectSdk
                        .getSMCPreferenceProfileManager();
                if (profileManager != null)
                {
                    // Monitors are rebuilt from the new profile. A null profile gives null
                    // monitors, so both interfaces then count as free.
                    profile = profileManager.getActive();
                    cellularMonitor = createCellularMonitor();
                    wifiMonitor = createWifiMonitor();
                    if (profile != null
                            && profile.getPerformSpeedTestOnBearerChangeFlag())
                    {
                        // Subscribes again on every qualifying change, and immediately monitors an
                        // active cellular network.
                        EventCenter.getInstance().subscribe(
                                OMConnectivityEvent.class, connectivityListener);
                        EventCenter.getInstance().subscribe(
                                OMScreenEvent.class, screenListener);
                        Network2 network = networkManager.getActiveNetwork();
                        if (network instanceof MobileNetwork)
                        {
                            monitorCellular((MobileNetwork) network);
                        }
                        return;
                    }
                }

                // Reached when there is no provider or the new profile lacks the flag, and any
                // pending periodic or connectivity retest is dropped. If the fetch throws, the previous profile
                // and subscriptions stay.
                OmLogger.info(
                        TAG,
                        "Updated profile doesn't required performing cellular QoE ");
                EventCenter.getInstance().unsubscribe(connectivityListener);
                EventCenter.getInstance().unsubscribe(screenListener);
                monitorHandler.removeMessages(NETWORK_MONITOR);
                monitorHandler.removeMessages(RETEST_MONITOR);
            }
            catch (SmcException e)
            {
                OmLogger.warn(TAG,
                        "Error in PreferenceProfileChangeReceiver",
                        e.toString());
            }
        }
    }

    /** Network change listener */
    private class ConnectivityListener extends
            EventSubscriber<OMConnectivityEvent>
    {
        @Override
        public void onEvent(OMConnectivityEvent event)
        {
            // Only OS events count; events from any other source are ignored.
            if (event == null || event.getSource() != Source.OS)
                return;

            OmLogger.info(TAG, "received OS connectivity change event");

            String type = event.getNetworkType();
            ConnectionState state = event.getConnectionState();

            // Any other event, such as a disconnect or a non-mobile connection, cancels a running
            // test instead.
            if (isConnected(state) && NetworkUtil.isMobileType(type))
            {
                /**
                 * we send delayed message as network change monitor is also
                 * used in the manual mode and if we get the change event we
                 * start the qoe monitoring on active network if it is cellular
                 * network but for manual monitoring the user intervention is
                 * required and so this monitoring is delayed.
                 */
                monitorHandler.sendEmptyMessageDelayed(RETEST_MONITOR, 10 * 1000);
            }
            else
            {
                cancelSpeedTest();
                return;
            }
        }
    }

    private class ScreenEventListener extends EventSubscriber<OMScreenEvent>
    {
        @Override
        public void onEvent(OMScreenEvent event)
        {
            if (event != null)
            {
                setScreenOn(event.isScreenOn());
            }
        }
    }

    /**
     * handle msg for network relected
     */
    class MonitorHandler extends Handler
    {
        MonitorHandler(Looper looper)
        {
            super(looper);   
        }

        @Override
        public void handleMessage(Message msg)
        {
            // Work is done only with the screen on and cellular idle. Otherwise the message is
            // parked and replayed on the next screen-on event, even when cellular use was what
            // deferred it.
            if (screenOn && isCellularFree())
            {
                // Periodic retests and connectivity retests do the same work: reuse a fresh cached
                // result or test again.
                switch (msg.what)
                {
                case NETWORK_MONITOR:
                case RETEST_MONITOR:
                    Network2 network = networkManager.getActiveNetwork();
                    // If the active network is Wi-Fi or there is none, the message is dropped, not
                    // deferred.
                    if (network != null && network instanceof MobileNetwork)
                    {
                        monitorCellular((MobileNetwork) network);
                    }
                    break;

                default:
                    OmLogger.error(TAG, "received:", msg.what);
                }
            }
            else
            {
                pendingMessage = msg.what;
            }
        }
    }

    private void setScreenOn(boolean screenOn)
    {
        this.screenOn = screenOn;
        // Replays the deferred message at once and clears it. The handler checks cellular use
        // again and may defer the message again.
        if (this.screenOn && pendingMessage != 0)
        {
            // process pending msg
            monitorHandler.sendEmptyMessage(pendingMessage);
            pendingMessage = 0;
        }
    }

    private boolean isConnected(ConnectionState state)
    {
        // Only CONNECTED and ONLINE count as connected.
        if (state == ConnectionState.CONNECTED
                || state == ConnectionState.ONLINE)
        {
            OmLogger.debug(TAG, "connected");
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * starting the speed test for cellular based on profile parameter
     * 
     * @param testMode
     *            mini or full test
     * 
     * @return always true
     */
    private boolean startSpeedTest(SmartConnectConfig.SpeedTestMode testMode)
    {
        // Always returns true. A request made while a test runs is dropped, not queued.
        boolean returnValue = true;
        if (!testRunning)
        {
            testRunning = true;
            // The start time is recorded before the runner starts, and it later becomes the cache
            // timestamp.
            testStartTime = System.currentTimeMillis();
            speedTestRunner.startTest(new SpeedTestListener(), testMode);
            OmLogger.info(TAG, "Start auto speed test on cellular");
        }
        return returnValue;
    }

    private class SpeedTestListener implements TestResultListener
    {
        @Override
        public void onNotify(SpeedTestStats statsObj)
        {
            // The latency and download phases also store partial stats, each overwriting the cache
            // entry and rescheduling the retest. The test stays running until upload completes or
            // the test fails.
            String speedTestState = statsObj.getState();
            if (speedTestState.equals("com.fendaTro.OpenMobile.LATENCY_TEST_COMPLETED"))
            {
                storeSpeedTestResult(statsObj);
            }
            else if (speedTestState.equals("com.fendaTro.OpenMobile.DOWNLOAD_TEST_COMPLETED"))
            {
                storeSpeedTestResult(statsObj);
            }
            else if (speedTestState.equals("com.fendaTro.OpenMobile.UPLOAD_TEST_COMPLETED"))
            {
                testRunning = false;
                OmLogger.info(TAG, "Speed test completed");
                storeSpeedTestResult(statsObj);
            }
            else if (speedTestState.equals("com.fendaTro.OpenMobile.CONNECTION_TEST_FAILED"))
            {
                // Failure case
                testRunning = false;
                // A failure stores nothing and schedules no retest, so any earlier cached entry is
                // kept.
                OmLogger.info(TAG, "Speed test failed");
            }
        }
    }

    /**
     * Creates a new ActiveInterfaceMonitor for cellular interface.
     * 
     */
    private ActiveInterfaceMonitor createCellularMonitor()
    {
        // Null when there is no profile or monitoring for this interface is off; isCellularFree
        // then always reports free.
        if (profile != null && profile.getIsActiveInterfaceMonitoring()
                && profile.getAIMForCellular().isEnabled())
        {
            return new ActiveInterfaceMonitor(profile.getAIMForCellular().getInBytesThreshold(),
                    profile.getAIMForCellular().getOutBytesThreshold(),
                    3000L);
        }
        else
        {
            return null;
        }
    }

    /**
     * Creates a new ActiveInterfaceMonitor for wifi interface.
     * 
     */
    private ActiveInterfaceMonitor createWifiMonitor()
    {
        if (profile != null && profile.getIsActiveInterfaceMonitoring()
                && profile.getAIMForWiFi().isEnabled())
        {
            return new ActiveInterfaceMonitor(profile.getAIMForWiFi().getInBytesThreshold(),
                    profile.getAIMForWiFi().getOutBytesThreshold(),
                    3000L);
        }
        else
        {
            return null;
        }
    }

    /**
     * cancel the running test of speed.
     */
    private void cancelSpeedTest()
    {
        // Cancels only when this monitor has a test running. Clearing the flag lets the next
        // request start a new test.
        if (testRunning)
        {
            speedTestRunner.cancel();
            testRunning = false;
        }
    }

    // schedule message for retest after specified hrs
    private void scheduleRetest()
    {
        if (profile != null && profile.getPerformSpeedTestOnBearerChangeFlag())
        {
            OmLogger.info(TAG, String.format(
                    "CellularMonitoring will be again performed after %d hours",
                    profile.getQoECacheIntervalCellular()));
            // Removing first keeps at most one periodic retest pending. The delay equals the cache
            // interval, so the retest fires as the entry expires; for example, 6 hours gives
            // 21,600,000 ms.
            monitorHandler.removeMessages(NETWORK_MONITOR);
            monitorHandler.sendEmptyMessageDelayed(NETWORK_MONITOR,
                    TimeUnit.HOURS.toMillis(profile.getQoECacheIntervalCellular()));
        }

    }

    /**
     * check whether cellular interface is free or not.
     * 
     * @return true if cellular interface is not in use
     */
    private boolean isCellularFree()
    {
        // With no monitor the interface is treated as never in use.
        return cellularMonitor == null
                || !cellularMonitor.isActiveInterfaceInUse();
    }

    /**
     * Method to check whether wifi interface is free or not
     * 
     * @return true if wifi interface not in use
     */
    private boolean isWifiFree()
    {
        return wifiMonitor == null || !wifiMonitor.isActiveInterfaceInUse();
    }

    /**
     * start the latency only test for cellular.
     */
    private boolean startLatencyTest()
    {
        boolean isCompleted = true;
        // Shares testRunning with startSpeedTest, so only one latency or speed test runs at a time
        // and extra requests are dropped.
        if (!testRunning)
        {
            testRunning = true;
            testStartTime = System.currentTimeMillis();
            speedTestRunner.startLatencyTest(new LatencyTestListener());
            OmLogger.info(TAG, "Start auto latency speed test on cellular");
        }
        return isCompleted;
    }

    /**
     * Implementation of LatencyTestCallback class to handle latency test result
     * event
     */
    private class LatencyTestListener implements LatencyTestCallback
    {

        @Override
        public void onNotify(LatencyTestStats statsObj)
        {
            String latencyTestStatus = statsObj.getState();
            if (latencyTestStatus
                    .equals("com.fendaTro.OpenMobile.LATENCY_TEST_COMPLETED"))
            {
                testRunning = false;
                OmLogger.info(TAG, "latency Speed test completed");
                storeLatencyResult(statsObj);
            }
            else if (latencyTestStatus
                    .equals("com.fendaTro.OpenMobile.CONNECTION_TEST_FAILED"))
            {
                // A failure clears the flag without storing anything or scheduling a retest.
                testRunning = false;
                OmLogger.info(TAG, "Speed test failed");
            }
        }
    }
}
