/*
 * Chooses which scanned Wi-Fi network to auto-connect to, and keeps a per-SSID history that shapes
 * later choices. autoConnect is the entry point. It ages the history with the scan results, then
 * filters each network through history, signal, motion, ranking-status and directory checks. It
 * ranks the networks that survive and hands the winner to the connection manager. Connection
 * events received from the event center change ranks in the history, and cellular connectivity
 * changes set a flag that the next autoConnect uses to lift low-performing suspensions.
 * autoConnect and onCellularChange synchronize on the selector, while the history guards its map
 * with its own lock.
 */
package com.fendatro.smartconnect.autoconnect;

import android.content.Context;
import android.os.PowerManager;

import com.fendatro.smartconnect.ConfigProvider;
import com.fendatro.smartconnect.ConnectionThresholds;
import com.fendatro.smartconnect.SmartConnectConfig;
import com.fendatro.smartconnect.SmartConnectSdk;
import com.fendatro.smartconnect.SmcException;
import com.sollevel.activation.ConnectionSource;
import com.sollevel.bus.EventCenter;
import com.sollevel.conn.ConnectionManager.SwitchMode;
import com.sollevel.conn.util.NetworkUtil;
import com.sollevel.conn.wlan.WifiNetwork;
import com.sollevel.config.ApplicationPrefs;
import com.sollevel.config.ConfigManager;
import com.sollevel.config.UserPreferences;
import com.sollevel.events.OMConnectivityEvent;
import com.sollevel.events.OMProvisionEvent;
import com.sollevel.events.OMRecordConnectionEvent;
import com.sollevel.jsonlog.connection.ConnectionLog;
import com.sollevel.listener.EventRegistry;
import com.sollevel.subscriber.EventSubscriber;
import com.sollevel.provision.AuthorizationManager;
import com.sollevel.provision.ProvisionManager;
import com.sollevel.themis.QoeMetrics;
import com.sollevel.util.ActivityDetectionUtil;
import com.sollevel.util.AppInfo;
import com.sollevel.util.CredentialUtils;
import com.sollevel.util.StringUtil2;

import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/*
 * Cached network information from what was seen during the network scan.
 * Listens to events about connection/disconnection from wireless networks
 * in order to maintain proper relocation.
 *
 */
class NetworkSelector {
    /**
     * Log tag shared by the selector and all its inner classes.
     */
    private static String TAG = "OM.SMCNetworkSelector";
    private Context context;
    private long lastSelectionTime; // time of last autoConnect()
    /**
     * Milliseconds; when the screen turns on and more time than this has passed since
     * lastSelectionTime, the forced auto-connect flag is enabled.
     */
    private long maxInterscanInterval;
    private ConnectionManager connectionController;
    private ProvisionListener provisionListener = new ProvisionListener();
    private ConnectivityListener connectivityListener;
    private RecordConnectionListener recordConnectionListener;
    private NetworkHistory history;
    private boolean autoConnectEnabled = true;
    /**
     * Receives every screen change before the forced auto-connect flag is computed.
     */
    private NetworkProcessor.ScreenStateListener screenListener;
    /**
     * Set only when the screen turns on; in this class it is only reported by toString.
     */
    private boolean screenOnForcedAutoConnect;
    /**
     * Profile passed to the latest autoConnect call, read afterwards by connectTo for the QoE
     * flag; may be null.
     */
    private SmartConnectConfig profile;
    /**
     * Set by onCellularChange and consumed by the next autoConnect, which passes it to
     * history.updateAll and then resets it to false.
     */
    private boolean unsuspendPending = false;
    /**
     * Read by isConnectable: a network that needs a username and password is connectable only
     * while this is true. It is refreshed at construction, by refreshCredentials and after
     * successful provisioning.
     */
    private boolean credentialsAvailable;
    /**
     * Last cellular type seen, or 0 after the active network is lost, so that only a change of
     * type triggers an unsuspend.
     */
    private int lastNetworkType;

    NetworkSelector(Context context, ConnectionManager connectionController, NetworkProcessor.ScreenStateListener screenListener) {
        this.context = context;
        // Resource values are in seconds and converted to milliseconds; this one becomes the
        // history's relocation interval, after which the record of an SSID missing from scans is
        // dropped.
        int rssiThresh = context.getResources().getInteger(com.sollevel.AppResources.integer.relocation_interval) * 1000;
        // Signal level a network must exceed in a scan for its connected time to accumulate.
        int min_signal_level = context.getResources().getInteger(com.sollevel.AppResources.integer.min_ac_signal_level);
        // Milliseconds a network must be seen continuously above that level before isConnectable
        // allows it.
        int min_dwell = context.getResources().getInteger(com.sollevel.AppResources.integer.min_ac_dwell) * 1000;

        this.connectionController = connectionController;
        this.screenListener = screenListener;
        // Set before onScreenChanged runs below, so the first forced auto-connect check sees a gap
        // of about zero and stays disabled.
        this.lastSelectionTime = System.currentTimeMillis();
        this.maxInterscanInterval = this.context.getResources().getInteger(com.sollevel.AppResources.integer.max_interscan_interval) * 1000;

        this.recordConnectionListener = new RecordConnectionListener();
        this.connectivityListener = new ConnectivityListener();

        this.history = new NetworkHistory(rssiThresh, min_signal_level, min_dwell);

        // Reports the current screen state once so the screen listener starts in step; this is
        // skipped if the power service is unavailable.
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (pm != null) {
            onScreenChanged(pm.isScreenOn());
        }

        // Connection events feed rank changes into the history, and connectivity events feed
        // onCellularChange; uninitialize removes both subscriptions.
        EventCenter.getInstance().subscribe(OMRecordConnectionEvent.class, recordConnectionListener);
        EventCenter.getInstance().subscribe(OMConnectivityEvent.class, connectivityListener);

        // Runs before credentialsAvailable is computed, so a password cleared here is already
        // reflected in that flag.
        clearPasswordIfNotRemembered();

        credentialsAvailable = CredentialUtils.areCredentialsSet(context);
        ConnectionLog.i(TAG, "cred available=", credentialsAvailable);

        // Provision events arrive through a separate registry rather than the event center.
        provisionListener.registerListener();
        ConnectionLog.i(TAG, "AutoConnect initialized");
        logAutoConnectState();
    }

    /**
     * Pivot the actual selection engine. Assumes master SSID already ID'ed.
     *
     * @param networks           list of WifiNetwork objects
     * @param bBypassLastConnect bypass last connect check
     * @return WifiNetwork ojbect that is the best candidate to be connected to
     */
    private WifiNetwork pickBestNetwork(List<WifiNetwork> networks, boolean bBypassLastConnect) {
        // Records whether any network passed the identification check, which decides whether
        // motion detection is stopped at the end.
        boolean checkedAnyNetworks = false;
        WifiNetwork bestCandidate = null;

        // Collects a status entry from isConnectable for each identified network; it is logged
        // only when no candidate is found.
        StringBuffer nets = new StringBuffer();

        if (networks != null) {
            for (WifiNetwork wifiNetwork : networks) {
                // Networks that fail identification get reason 100 and skip every later check,
                // including starting motion detection.
                if (!wifiNetwork.isIpassIdentifiedNetwork()) {
                    wifiNetwork.setNoConnectReason(100);
                    continue;
                }
                checkedAnyNetworks = true;
                // Motion detection is started for each identified network before the motion check
                // below reads isMoving.
                ActivityDetectionUtil.startDetection(context);

                // The history judges dwell time, credentials and ranking status. A refused network
                // gets reason 11, replacing any reason isConnectable set. An accepted one must
                // then pass the signal, predicted-success and QoE checks, and each failing check
                // records its own reason code.
                if (history.isConnectable(wifiNetwork, bBypassLastConnect, nets)) {
                    // --- rssi check
                    if (!meetsSignalThreshold(wifiNetwork, AppInfo.getMinAcSignalLevel())) {
                        continue;
                    } else if (ActivityDetectionUtil.isMoving() && !wifiNetwork.isMovingNetwork()) {
                        // While the device is moving, only networks flagged as moving with it stay
                        // eligible.
                        ConnectionLog.i(TAG, "Device is moving but network is not moving with device");
                        wifiNetwork.setNoConnectReason(5);
                        continue;
                    } else if (!isAutoConnectAllowed(wifiNetwork)) {
                        wifiNetwork.setNoConnectReason(12);
                        continue;
                    }

                    // --- found a connectable SSID: update rank and keep if best
                    history.assignRank(wifiNetwork);
                    // The network now carries its history rank, which for a never-seen SSID is the
                    // initial rank 3 from entryFor, so isBetterCandidate can compare ranks.
                    if (isBetterCandidate(wifiNetwork, bestCandidate)) {
                        bestCandidate = wifiNetwork;
                    }
                } else {
                    wifiNetwork.setNoConnectReason(11);
                }
            }
        }

        if (bestCandidate == null) {
            String statusString = nets.toString();
            if (!StringUtil2.isNullOrEmpty(statusString)) {
                ConnectionLog.i(TAG, String.format("AutoConnect status :%s", statusString));
            }
        }

        // Detection is stopped only when no identified network was found; otherwise it is left
        // running.
        if (!checkedAnyNetworks) {
            ActivityDetectionUtil.stopDetection(context);
        }

        // Null when the list is null or empty, or when no network survives with a rank above 1.
        return bestCandidate;
    }

    private void recordConnection(WifiNetwork network, SwitchMode action, Object extra) {
        // Delegates to the history, which ignores networks without a defined SSID and logs the
        // resulting rank.
        history.recordEvent(network, action, extra);
    }

    private void connectTo(WifiNetwork candidate, ConnectionSource source) {
        // pauseAutoConnect sets this flag to false; while it is false, selection still runs but no
        // connection is started here.
        if (!autoConnectEnabled) {
            ConnectionLog.d(TAG, "not AutoConnecting (paused)");
            return;
        }

        AuthorizationManager.AuthorizationState authorizationResult = AuthorizationManager.getInstance(context).getAuthorizationResult();
        // Only a Rejected authorization blocks auto-connect; any other state proceeds.
        if (authorizationResult == AuthorizationManager.AuthorizationState.Rejected) {
            ConnectionLog.d(TAG, "authorization failed, not AutoConnecting");
            return;
        }

        ConnectionLog.i(TAG, String.format("initiating AutoConnect to %s rank=%d", candidate, candidate.getRank()));

        // The QoE flag follows the profile saved by the current autoConnect call.
        if (this.profile != null && this.profile.getIsQoECheckWiFi()) {
            candidate.setManagedQoEFlag(true);
        }
        connectionController.connectIfIdle(source, candidate);
    }


    private boolean passesQoeCheck(SmartConnectConfig profile, WifiNetwork candidateNetwork) {
        // Starts as passing, so missing metrics or missing thresholds never block a network.
        boolean passQoeCheck = true;
        ConnectionThresholds predictedQoe = profile.getQoEWiFiParam();
        // Speeds are only checked when the historic latency is at or above the threshold; below it
        // the network passes. For example, with a latency threshold of 100 and a download
        // threshold of 10, a historic latency of 120 with download 5 fails, while a latency of 80
        // passes whatever the speeds.
        QoeMetrics qoeMetrics = candidateNetwork.getThemisQoE();
        // ---- default to true in case some of information is not available
        if (qoeMetrics != null && predictedQoe != null) {
            // --- check the latency first
            if (qoeMetrics.getLatency() >= predictedQoe.getLatencyThreshold()) {
                /*
                 * downloadSpeed should be larger than predicted download speed threshold
                 * uploadSpeed should be larger than predicted upload speed threshold
                 * if one is lower, then we don't
                 */
                if (qoeMetrics.getDownloadSpeed() <= predictedQoe.getDownloadSpeedThreshold()
                        | qoeMetrics.getUploadSpeed() <= predictedQoe.getUploadSpeedThreshold()) {
                    // The non-short-circuit | evaluates both speed reads; either speed at or below
                    // its threshold fails the check with reason 6.
                    passQoeCheck = false;
                    String message = "Historic QoE check failed" +
                            " because required latency= %d" +
                            ", downloadRate=%d" +
                            ", uploadRate=%d" +
                            "  is better quality than historic latency= %d" +
                            ", downloadRate=%d" +
                            ", uploadRate=%d" +
                            " of network= %s";
                    ConnectionLog.i(TAG, String.format(message, predictedQoe.getLatencyThreshold(),
                            predictedQoe.getDownloadSpeedThreshold(), predictedQoe.getUploadSpeedThreshold(),
                            qoeMetrics.getLatency(), qoeMetrics.getDownloadSpeed(),
                            qoeMetrics.getUploadSpeed(), candidateNetwork.getSSID()));
                    candidateNetwork.setNoConnectReason(6);
                }
            }
        }
        return passQoeCheck;
    }

    private boolean isAutoConnectAllowed(WifiNetwork wifiNetwork) {
        // A network is allowed unless its directory defines an auto-connect setting, in which case
        // that setting decides.
        boolean allowed = true;
        if (hasAutoConnectDefined(wifiNetwork))
            allowed = ConfigManager.getInstance(context).isAutoConnectEnabledinDir(wifiNetwork.getDirID());
        return allowed;
    }

    private boolean meetsSignalThreshold(WifiNetwork wifiNetwork, int threshold) {
        // Starts false; when a SmcException is caught, the value reached so far is returned.
        boolean signalGreatEnough = false;

        try {
            // With a profile manager, the active profile's RSSI threshold is used instead of the
            // threshold argument, which applies only when there is no manager.
            ConfigProvider profileManager = SmartConnectSdk.getSMCPreferenceProfileManager();

            if (profileManager != null) {
                SmartConnectConfig activeProfile = profileManager.getActive();
                if (activeProfile != null) {
                    // Passing the RSSI threshold is followed by the predicted-success and QoE
                    // checks, and either of them can turn the result back to false.
                    if (wifiNetwork.getSignalLevel() >= activeProfile.getDefaultConnectRSSIThreshold()) {
                        // Here we need to check against themis
                        signalGreatEnough = true;
                        // --- check for configured min connect ranking
                        if (!wifiNetwork.hasEmptyThemisNetworksResponse() &&
                                activeProfile.getMinConnectRanking() > wifiNetwork.getBestThemisPredictedSuccess()) {
                            // The ranking floor applies only when a non-empty ranking response
                            // exists. For example, a minimum ranking of 60 with a best predicted
                            // success of 45 fails with reason 9, while 60 or more moves on to the
                            // optional QoE check.
                            signalGreatEnough = false;
                            ConnectionLog.w(TAG,
                                    String.format("For current network predicted success =%d" +
                                                    " is lower than minimum connect ranking",
                                            wifiNetwork.getBestThemisPredictedSuccess()));
                            wifiNetwork.setNoConnectReason(9);
                        } else {
                            if (activeProfile.getIsQoECheckWiFi()) {
                                signalGreatEnough = passesQoeCheck(activeProfile, wifiNetwork);
                            }
                        }
                    } else {
                        ConnectionLog.i(TAG,
                                String.format("Network signal level =%d is " +
                                                "lower than minimum connect signal level",
                                        wifiNetwork.getSignalLevel()));
                        wifiNetwork.setNoConnectReason(1);
                    }
                } else {
                    // --- no active profile: nothing to check against
                    signalGreatEnough = true;
                }
            } else {
                // --- possible to be called here if we've lost our profileManager for some reason
                if (wifiNetwork.getSignalLevel() >= threshold) {
                    // Without a profile manager only the raw signal is compared, and a failure
                    // here is logged but sets no reason code.
                    signalGreatEnough = true;
                } else {
                    ConnectionLog.i(TAG,
                            String.format("Network signal level =%d is " +
                                            "lower than minimum connect signal level of %d",
                                    wifiNetwork.getSignalLevel(),
                                    threshold));
                }
            }
        } catch (SmcException e) {
            ConnectionLog.e(TAG, "Exception occurred: ", e.toString());
        }

        return signalGreatEnough;
    }

    private boolean isBetterCandidate(WifiNetwork thisNetwork, WifiNetwork bestCandidate) {
        boolean betterChoice = false;

        if (thisNetwork == null) {
            ConnectionLog.d(TAG, "the network to be compared is null");
        } else if (thisNetwork.getRank() > 1) { //candidate must be bigger than 1
            // Reached only for a rank above 1, so suspended (rank 1) and disabled (rank 0) records
            // never become the candidate. A higher rank always wins; for example, rank 3 replaces
            // rank 2.
            if (bestCandidate == null || thisNetwork.getRank() > bestCandidate.getRank()) {
                betterChoice = true;
            } else if (thisNetwork.getRank() == bestCandidate.getRank()) {
                // if one of the networks has ranking status 50 then give it the precedence
                int newResponseStatus = thisNetwork.getThemisRankingStatus();
                // On equal ranks, ranking status 50 takes precedence. If both networks have it,
                // predicted success decides; if only the current best has it, the new network
                // loses.
                int lastResponseStatus = bestCandidate.getThemisRankingStatus();
                if (newResponseStatus == 50
                        || lastResponseStatus == 50) {
                    if (newResponseStatus == 50
                            && lastResponseStatus == 50) {
                        betterChoice = isBetterPredicted(thisNetwork, bestCandidate);
                    } else if (newResponseStatus == 50) {
                        betterChoice = true;
                    }
                } else if (newResponseStatus == 1
                        && lastResponseStatus == 1) {
                    // When both networks have status 1, the predicted-success comparison decides
                    // as well.
                    betterChoice = isBetterPredicted(thisNetwork, bestCandidate);
                } else {
                    // Any other mix of statuses skips predicted success. The lower priority value
                    // wins, and on equal priority only a strictly stronger signal replaces the
                    // current best, so ties keep the earlier network.
                    if (thisNetwork.networkRecord.getPriority() == bestCandidate.networkRecord.getPriority()) {
                        //rule 4: signal strength second
                        if (thisNetwork.signalLevel > bestCandidate.signalLevel) {
                            betterChoice = true;
                        }
                    } else if (thisNetwork.networkRecord.getPriority() < bestCandidate.networkRecord.getPriority()) {
                        betterChoice = true;
                    }
                }
            }
        }

        return betterChoice;
    }

    private String boolToText(boolean flag) {
        // Single-letter flags keep the per-network status line logged by pickBestNetwork short.
        return flag ? "t" : "f";
    }

    private boolean hasAutoConnectDefined(WifiNetwork wifiNetwork) {
        // A null network counts as having no directory setting.
        return wifiNetwork != null ?
                ConfigManager.getInstance(context).isDirAutoConnectDefined(wifiNetwork)
                : false;
    }

    private boolean isBetterPredicted(WifiNetwork thisNetwork, WifiNetwork bestCandidate) {
        // === check predicted success
        boolean betterChoice = true;
        // The tie-breaks run in order: higher predicted success, then lower priority value, then
        // strictly stronger signal. For example, success 80 against 70 wins at once. At 70 against
        // 70, priority 1 beats priority 2. With equal priorities and equal signals the result is
        // false, and the current best stays.
        int newNetworkPredictedSuccess = thisNetwork.getBestThemisPredictedSuccess();
        int availableNetworkPredictedSuccess = bestCandidate.getBestThemisPredictedSuccess();
        if (newNetworkPredictedSuccess == availableNetworkPredictedSuccess) {
            // === rule 2: priority first
            if (thisNetwork.networkRecord.getPriority() == bestCandidate.networkRecord.getPriority()) {
                //=== rule 3: signal strength second
                if (thisNetwork.signalLevel > bestCandidate.signalLevel) {
                    betterChoice = true;
                } else {
                    betterChoice = false;
                }
            } else {
                //==== rule 2: priority first
                betterChoice = thisNetwork.networkRecord.getPriority() < bestCandidate.networkRecord.getPriority() ? true : false;
            }
        } else {
            // === rule 2: predicted success first
            betterChoice = newNetworkPredictedSuccess > availableNetworkPredictedSuccess ? true : false;
        }

        return betterChoice;
    }

    private void clearPasswordIfNotRemembered() {

        // The password is cleared only when credentials were not auto-assigned, the user did not
        // choose to remember it, and account settings are enabled.
        boolean bAllowSettings = ApplicationPrefs.getInstance(context).isAccountSettingsEnabled();
        if (!UserPreferences.getInstance(context).isAutoAssignedCredentials()
                && !UserPreferences.getInstance(context).getRememberpwd()) {
            if (bAllowSettings) {
                UserPreferences.getInstance(context).clearPassword();
            }
        }
    }

    private void onCellularChange() {
        // Shares the selector's monitor with autoConnect, so the unsuspend flag cannot be set
        // between autoConnect reading it and resetting it.
        synchronized (this) {
            Network2 activeNetwork = connectionController.getActiveNetwork();
            // Losing the active network also counts as a change, and resetting lastNetworkType to
            // 0 lets the next mobile type seen trigger again.
            if (activeNetwork == null) {
                unsuspendPending = true;
                lastNetworkType = 0;
                ConnectionLog.i(TAG, "Received cellular connectivity change to nothing, will unsuspend the low QoE networks");
            } else if (activeNetwork instanceof MobileNetwork
                    && lastNetworkType != ((MobileNetwork) activeNetwork).getMdsNetworkType()) {
                // Only a mobile network whose type differs from the last one seen sets the flag;
                // repeated events for the same type, and non-mobile networks, change nothing.
                unsuspendPending = true;
                lastNetworkType = ((MobileNetwork) activeNetwork).getMdsNetworkType();
                ConnectionLog.i(TAG, String.format("Received cellular connectivity change to %d, will unsuspend the low QoE networks", lastNetworkType));
            }
        }
    }

    private void logAutoConnectState() {
        try {
            ConfigManager configManager = ConfigManager.getInstance(context);
            // Reports the configuration's auto-connect setting, not the pause flag field of the
            // same name.
            boolean autoConnectEnabled = configManager.isAutoConnect();
            ConnectionLog.i(TAG, String.format("AutoConnect = %s", autoConnectEnabled ? "enabled" : "disabled"));
        } catch (Exception e) {
            ConnectionLog.e(TAG, e.getMessage());
        }
    }


    /**
     * Main entry point  for the OM auto connect
     *
     * @param networks   scan results obtained from iPass system managed networks
     * @param profile    active profile, may be null
     * @param bypassLast bypass last connect check
     * @return -1 if a connection was initiated, 0 otherwise
     */
    int autoConnect(List<WifiNetwork> networks, SmartConnectConfig profile, boolean bypassLast) {
        int nConnectId = 0;

        synchronized (this) {
            // Saved before selection so connectTo can read it when the chosen network is handed
            // over.
            this.profile = profile;
            // --- at the beginning of the loop, clean up
            long blackListTimeout = context.getResources().getInteger(com.sollevel.AppResources.integer.autoconnect_user_suspend_interval) * 1000;
            if (this.profile != null) {
                blackListTimeout = this.profile.getBlackListPeriod() * 1000;

                if (this.profile.getIsMotionTrackingEnabled()) {
                    if (ActivityDetectionUtil.isMoving()) {
                        // to do: mark network accordingly
                    }
                }
            }

            // The history is aged before selection so that dwell times, suspensions and pruning
            // reflect this scan; updateAll iterates the list directly, so it must not be null
            // here.
            history.updateAll(networks, blackListTimeout, unsuspendPending);

            // Reset right after use so that one cellular change lifts low-performing suspensions
            // once.
            unsuspendPending = false;

            WifiNetwork network = pickBestNetwork(networks, bypassLast);

            if (network == null) {
                // lastSelectionTime is updated on both paths, and onScreenChanged measures the gap
                // against it.
                lastSelectionTime = System.currentTimeMillis();
                return nConnectId;
            } else {
                connectTo(network, ConnectionSource.AUTO_CONN);
            }
        }

        lastSelectionTime = System.currentTimeMillis();

        return -1;
    }

    void uninitialize() {
        // Undoes the constructor's two event-center subscriptions and its provisioning
        // registration.
        EventCenter.getInstance().unsubscribe(recordConnectionListener);
        EventCenter.getInstance().unsubscribe(connectivityListener);
        provisionListener.unregisterListener();
        ConnectionLog.i(TAG, "AutoConnect uninitialized");
        logAutoConnectState();
    }

    /**
     * Handler called when the screen goes on or off. It relays the information to the NetworkProcessor.
     * It also sets a flag indicating whether we need to force
     * an auto-connect when the screen is turned back on; this is done the last auto-connect time
     * was too long ago.
     */
    void onScreenChanged(boolean screenIsOn) {
        // Relayed first, whatever the state.
        screenListener.onScreenStateChanged(screenIsOn);

        // Only the screen-on transition recomputes the flag, and turning off leaves it unchanged.
        // For example, with a maximum interval of 300000 ms, a last selection 400000 ms ago
        // enables it.
        if (screenIsOn) {
            // if too much time has passed since the last run of AutoConnect, run it again
            // when the screen turns back on.
            screenOnForcedAutoConnect
                    = (System.currentTimeMillis() - lastSelectionTime) > maxInterscanInterval;
            ConnectionLog.i(TAG, "ScreenOnForcedAutoConnect: ",
                    screenOnForcedAutoConnect ? "enabled" : "disabled");
        }
    }

    void flushHistory() {
        // Dropping every record restarts each SSID at rank 3 with no dwell time, so it must again
        // be seen for the minimum dwell before it is connectable.
        history.clear();
    }

    void refreshCredentials() {
        // Re-reads whether credentials are set, which isConnectable uses for networks that require
        // a username and password.
        credentialsAvailable = CredentialUtils.areCredentialsSet(context);
    }

    protected void pauseAutoConnect() {
        // Logs only when the configuration has auto-connect on, but the pause flag is set to false
        // in either case.
        if (ConfigManager.getInstance(context).isAutoConnect()) {
            ConnectionLog.i(TAG, "AutoConnect Paused.");
        }
        autoConnectEnabled = false;
    }

    @Override
    public String toString() {
        // Dumps every history record, followed by the forced auto-connect flag.
        return history.toString()
                + String.format("mScreenOnForcedAutoConnect=%s\n", screenOnForcedAutoConnect);
    }

    /**
     * Listen to provision complete event and then reload auto-connect properties,
     */
    private class ProvisionListener implements EventRegistry.ProvisionCallback {
        /**
         * Its own registry instance, registered in the selector's constructor and unregistered in
         * uninitialize.
         */
        EventRegistry eventRegistry = new EventRegistry();

        private void registerListener() {
            eventRegistry.register(this);
        }

        private void unregisterListener() {
            eventRegistry.unregister();
        }

        @Override
        public void onProvisionCallback(OMProvisionEvent event) {
            final ProvisionManager.ProvisionState operationState = event.getOperationState();
            ProvisionManager.ProvisionResult result = event.getResult();
            // Only a completed and successful provisioning refreshes the credential flag; other
            // states and results are ignored.
            if (operationState == ProvisionManager.ProvisionState.PROVISION_COMPLETED) {
                if (result == ProvisionManager.ProvisionResult.SUCCESS) {
                    ConnectionLog.i(TAG, "provision completed event received, will use latest AutoConnect properties");
                    credentialsAvailable = CredentialUtils.areCredentialsSet(context);
                    ConnectionLog.i(TAG, "cred available=", credentialsAvailable);
                    logAutoConnectState();
                }
            }
        }
    }

    /**
     * Listen to connectivity events raised by the OS
     */
    private class ConnectivityListener extends EventSubscriber<OMConnectivityEvent> {
        @Override
        public void onEvent(OMConnectivityEvent event) {
            // Only OS-sourced connectivity events for mobile network types reach onCellularChange,
            // and null events are ignored.
            if (event != null &&
                    event.getSource() == OMConnectivityEvent.Source.OS &&
                    NetworkUtil.isMobileType(event.getNetworkType())) {
                onCellularChange();
            }
        }
    }

    private class RecordConnectionListener extends EventSubscriber<OMRecordConnectionEvent> {

        @Override
        public void onEvent(OMRecordConnectionEvent event) {
            // Every connection event goes to the history, which turns its action into a rank
            // change.
            recordConnection(event.getNetwork(), event.getAction(), event.getExtra());
        }
    }

    /*
     * Local network information cache used during the SSID selection process.
     */
    private class NetworkHistory {
        /**
         * Records keyed by SSID. entryFor creates them lazily, and updateAll removes them when a
         * scan has not refreshed them for the relocation interval.
         */
        private HashMap<String, NetworkRecord> entries;
        /**
         * Guards the map itself; record fields are changed outside this lock.
         */
        private final Object lock = new Object();
        private long relocationInterval; // (milliseconds)
        /**
         * Signal level a scan result must exceed for its time to count as connected time.
         */
        private int minSignalLevel;
        /**
         * Milliseconds of continuous connected time that isEntryAllowed requires.
         */
        private long minDwell;

        public NetworkHistory(long relocationInterval,
                              int minSignalLevel,
                              long minDwell) {
            this.entries = new HashMap<>();
            this.minSignalLevel = minSignalLevel;
            this.minDwell = minDwell;
            this.relocationInterval = relocationInterval;
        }

        private NetworkRecord entryFor(String ssid) {
            NetworkRecord entry = null;

            // Looking up an unknown SSID creates and stores a record at rank 3, so queries such as
            // isConnectable and assignRank also add entries.
            synchronized (lock) {
                entry = entries.get(ssid);
                if (entry == null) {
                    entry = new NetworkRecord(ssid, 3);
                    entries.put(ssid, entry);
                }
            }

            return entry;
        }

        private void clear() {
            synchronized (lock) {
                ConnectionLog.i(TAG, "flushing NetworkInfo cache");
                entries.clear();
            }
        }

        private void recordEvent(WifiNetwork network, SwitchMode action, Object attachment) {
            // Events for networks without a defined SSID are dropped before any record is created.
            if (network.ssidDefined() == false) {
                ConnectionLog.w(TAG, "recordConnectionEvent: ssid not defined");
                return;
            }
            NetworkRecord info = entryFor(network.ssid);
            switch (action) {
                case DISABLE:
                    info.disable();
                    break;
                case PROMOTE:
                    info.promote();
                    break;
                case SUSPEND:
                    // A suspend carrying reason 22 also marks the record low performing, which
                    // lets a later cellular change lift it early; the instanceof check also
                    // excludes null.
                    if (attachment != null && attachment instanceof Integer) {
                        int noConnectReason = ((Integer) attachment).intValue();
                        if (noConnectReason == 22) {
                            info.lowPerforming = true;
                            ConnectionLog.i(TAG, "Mark the network as low performing because of QoE less than cellular");
                        }
                    }
                    // Suspension sets rank 1 and stamps lastChange, which starts the black-list
                    // period.
                    info.suspend();
                    break;
                case DEMOTE:
                    info.demote();
                    break;
                default:
                    break;
            }

            ConnectionLog.i(TAG, "Network:  " + network.ssid + " Action:  " + action.toString() + " New Rank:  " + info.rank);
        }

        /**
         * Clock handler to be invoked at the end of every scan to update connection bookkeeping
         *
         * @param networks         scan results
         * @param blackListTimeout suspension period in milliseconds
         * @param bForceUnsuspend  whether low performing networks are unsuspended
         */
        private void updateAll(List<WifiNetwork> networks, long blackListTimeout, boolean bForceUnsuspend) {
            // One timestamp serves the whole update, so checkSuspension can tell which records
            // this scan refreshed by comparing lastUpdate with it.
            long now = System.currentTimeMillis();

            for (WifiNetwork network : networks) {
                // Runs outside the lock because entryFor locks for each lookup. A level above the
                // minimum adds to the network's connected time, and a level at or below it resets
                // that time.
                entryFor(network.ssid).updateConnected(now, network.signalLevel > minSignalLevel);
            }

            // find entries that are suspended for too long and enable them
            synchronized (lock) {
                Iterator<NetworkRecord> iter = entries.values().iterator();
                while (iter.hasNext()) {
                    NetworkRecord entry = iter.next();
                    // The forced unsuspend runs before the timeout check, and checkSuspension only
                    // raises rank 1, so a record cannot be raised twice in one pass.
                    if (bForceUnsuspend) {
                        entry.onConnectivityChange();
                    }
                    // Removal goes through the iterator so the loop can continue over the same
                    // map.
                    if (entry.checkSuspension(now, blackListTimeout, relocationInterval)) {
                        iter.remove();
                    }
                }
            }
        }

        private boolean isEntryAllowed(WifiNetwork network) {
            NetworkRecord networkRecord = entryFor(network.ssid);
            // For example, with a minimum dwell of 20000 ms, scans at 0, 10000 and 20000 ms give
            // connected times of 0, 10000 and 20000, so the network becomes allowed on the third
            // scan.
            return networkRecord.hasConnectedFor(minDwell);
        }

        private boolean isConnectable(WifiNetwork network, boolean bBypassLastConnect, StringBuffer nets) {
            boolean connectable = true;
            boolean entryAllowed = isEntryAllowed(network);
            boolean autoConnectable = network.isAutoConnectable();
            boolean requiresCred = network.requiresUsernamePassword();
            // A network needing credentials is connectable only when credentials are available and
            // the bypass is off. For example, with credentials present and bypass true it is
            // refused, while networks without a credential requirement ignore both flags.
            connectable = entryAllowed && autoConnectable && (!requiresCred || (credentialsAvailable && !bBypassLastConnect));

            // Preferred networks skip every ranking-status check.
            if (connectable && !network.isPreferred()) {
                int resultType = network.getThemisRankingStatus();

                // Status 1 passes only with a non-empty response, statuses 100 and 50 pass, and
                // any other status fails with reason 13.
                switch (resultType) {
                    case 1:
                        if (network.hasEmptyThemisNetworksResponse()) {
                            network.setNoConnectReason(13);
                            connectable = false;
                        }
                        break;
                    case 100:
                    case 50:
                        // if returned by Themis, then connectable
                        break;
                    default:
                        network.setNoConnectReason(13);
                        connectable = false;
                }

                // For status 50, when the response is usable, it must also be non-empty and mark
                // the network as auto-connectable.
                if (connectable && resultType == 50
                        && network.canUseThemisResponse()) {
                    if (network.hasEmptyThemisNetworksResponse()) {
                        connectable = false;
                    } else {
                        connectable = network.hasAutoConnectableThemisResponse();
                    }
                    if (!network.isIpassIdentifiedNetwork()) {
                        network.setNoConnectReason(100);
                    }
                }

            }

            // --- toString the status of networks which are all iPass identified network
            if (nets != null && network.isIpassIdentifiedNetwork()) {
                // Entry layout: SSID = result(entry allowed, auto-connectable, signal, supports
                // authentication, preferred, credentials available, requires credentials, bypass,
                // ranking status), with booleans written as t or f.
                nets.append(String.format(" %s = %s(%s,%s,%s,%s,%s,%s,%s,%s,%s)",
                        network.getSSID(),
                        connectable,
                        boolToText(entryAllowed),
                        boolToText(autoConnectable),
                        network.signalLevel,
                        boolToText(network.supportsAuthentication()),
                        boolToText(network.isPreferred()),
                        boolToText(credentialsAvailable),
                        boolToText(requiresCred),
                        boolToText(bBypassLastConnect),
                        network.getThemisRankingStatus()));
            }

            return connectable;
        }

        private void assignRank(WifiNetwork network) {
            NetworkRecord info = entryFor(network.ssid);
            // The history rank overwrites whatever rank the network object held.
            network.setRank(info.rank);
        }

        @Override
        public String toString() {
            StringBuffer buffer = new StringBuffer(512);
            Collection<NetworkRecord> list;

            buffer.append("### SMCNetworkSelector history\n");
            synchronized (lock) {
                list = entries.values();
            }

            // One line per record, in the NetworkRecord.toString form.
            for (NetworkRecord info : list) {
                buffer.append(info.toString() + "\n");
            }

            return buffer.toString();
        }
    }

    private class NetworkRecord {
        private String ssid;
        /**
         * 3 when created or promoted, lowered by demote to no less than 1, 1 when suspended and 0
         * when disabled; only ranks above 1 can be selected.
         */
        private int rank;
        /**
         * Milliseconds seen above the minimum signal in consecutive scans, or unset.
         */
        private long connectedDuration;
        /**
         * Only ever set to unset here, and displayed by toString.
         */
        private long failedDuration;
        /**
         * Sentinel for no duration; being negative, it fails hasConnectedFor for any non-negative
         * dwell.
         */
        private final long unset = -1000;
        /**
         * Time of the last scan that contained this SSID.
         */
        private long lastUpdate;
        /**
         * Time of the last rank change made by an event; the black-list timeout is counted from
         * it.
         */
        private long lastChange;
        /**
         * Set by a suspend with reason 22, which lets onConnectivityChange lift the suspension.
         */
        private boolean lowPerforming;

        public NetworkRecord(String ssid, int rank) {
            connectedDuration = unset;
            failedDuration = unset;
            this.ssid = ssid;
            this.rank = rank;
            this.lowPerforming = false;

            // Creation counts as a change, so a new record's black-list time starts now.
            this.lastChange = System.currentTimeMillis();
        }

        private String formatTime(long t) {
            // Only the minutes and seconds of the timestamp are shown, in the default time zone.
            SimpleDateFormat sdf = new SimpleDateFormat("mm:ss");
            return sdf.format(t);
        }

        void updateConnected(long now, boolean connected) {
            if (connected) {
                // The first connected scan starts at 0 instead of counting time since an older
                // update, so dwell is measured from the start of the current run of good scans.
                if (connectedDuration == unset) {
                    connectedDuration = 0;
                } else {
                    connectedDuration += (now - lastUpdate);
                }
            } else {
                // A scan below the signal level breaks the run.
                connectedDuration = unset;
            }

            lastUpdate = now;
        }

        boolean hasConnectedFor(long ms) {
            return (connectedDuration >= ms);
        }

        boolean checkSuspension(long now, long blackListTimeout, long relocationInterval) {
            // A record missing from this scan loses both durations, so its dwell restarts. It is
            // also erased once it has gone unseen for longer than the relocation interval; for
            // example, with 1800000 ms, a record last seen 1800001 ms ago is removed, while one
            // seen exactly 1800000 ms ago is kept.
            if (lastUpdate != now) {
                connectedDuration = unset;
                failedDuration = unset;
            }
            // Only suspended records at rank 1 recover, by one step to rank 2, once the black-list
            // timeout has passed since lastChange. For example, a record suspended at time 0 with
            // a 600000 ms timeout recovers at the first update after 600000.
            if (rank == 1) {
                // --- there are cases that the network was unsuspended but connected network failed the QoE check
                // --- then the network will be suspended and there will be a difference between this network's lastChange
                if (now - lastChange > blackListTimeout) {
                    ConnectionLog.i(TAG, "unsuspending " + this.ssid);
                    rank++;
                }
            }

            // determine whether we need to completely erase this entry
            return (now - lastUpdate) > relocationInterval;
        }

        public void demote() {
            // Demotion stops at 1, so it can bring a record down to suspension but never disables
            // it.
            lastChange = System.currentTimeMillis();
            if (rank > 1) {
                rank--;
            }
            ConnectionLog.i(TAG, "demote " + this.ssid + " " + Integer.toString(rank));
        }

        public void disable() {
            lastChange = System.currentTimeMillis();
            // Rank 0 is below the selectable range, and checkSuspension only lifts rank 1, so a
            // disabled record stays out until it is promoted or its record is removed.
            rank = 0;
            ConnectionLog.i(TAG, "disable " + this.ssid + " " + Integer.toString(rank));
        }

        public void onConnectivityChange() {
            // Only low-performing records at rank 1 rise to rank 2, and unlike the event-driven
            // changes this leaves lastChange untouched.
            if (this.lowPerforming) {
                if (rank == 1) {
                    ConnectionLog.i(TAG, "unsuspending because of connectivity change" + this.ssid);
                    rank++;
                }
            }
        }

        public void promote() {
            lastChange = System.currentTimeMillis();
            // --- set this rank back to the highest possible rank: preferred network
            rank = 3;
            ConnectionLog.i(TAG, "promote " + this.ssid + " " + Integer.toString(rank));
        }

        public void suspend() {
            // Suspending an already suspended record still restarts its black-list timer.
            lastChange = System.currentTimeMillis();
            rank = 1;
            ConnectionLog.i(TAG, "suspend " + this.ssid + " " + Integer.toString(rank));
        }

        @Override
        public String toString() {
            // Durations print in whole seconds, so an unset value shows as -1.
            return String.format("%d s=%s r=%s dac=%d dfac=%d %s",
                    rank,
                    formatTime(lastUpdate),
                    formatTime(lastChange),
                    connectedDuration / 1000,
                    failedDuration / 1000,
                    ssid);
        }
    }

}
