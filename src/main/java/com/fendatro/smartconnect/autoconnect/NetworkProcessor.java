/*
 * Drives Wi-Fi auto-connect by reacting to bus events: scan results, connection progress, Wi-Fi
 * state, screen state, probe starts, profile changes and account changes each either update shared
 * state or forward to helper objects. On each completed scan, AvailableNetworksSubscriber runs a
 * fixed chain of gates (optional callback, started state, POI handler, connecting state,
 * auto-connect setting, suspension window) before handing the list to NetworkSelector. When a gate
 * stops the scan, it broadcasts a no-connect reason code. The other subscribers maintain
 * canAutoConnect, credentialsRequired and suspendUntil, which the gates and canConnectTo read.
 * start() must run before scans can lead to selection, since it creates the NetworkSelector and,
 * when the profile enables it, the POI handler; stop() tears them down again.
 */
package com.fendatro.smartconnect.autoconnect;

import android.content.Context;

import com.fendatro.smartconnect.SmartConnectConfig;
import com.fendatro.smartconnect.ConfigProvider;
import com.fendatro.smartconnect.SmartConnectSdk;
import com.fendatro.smartconnect.SmcException;
import com.sollevel.AppResources;
import com.sollevel.activation.ConnectionSource;
import com.sollevel.activation.ConnectionStatus;
import com.sollevel.bus.EventCenter;
import com.sollevel.bus.EventManager;
import com.sollevel.bus.StatusEvent;
import com.sollevel.bus.TypedEventListener;
import com.sollevel.conn.Credentials;
import com.sollevel.conn.status.LoginStatus;
import com.sollevel.config.ConfigManager;
import com.sollevel.config.UserPreferences;
import com.sollevel.events.OMAvailableNetworksEvent;
import com.sollevel.events.OMConnectionProgressEvent;
import com.sollevel.events.OMPreferenceProfileChangeEvent;
import com.sollevel.events.OMScreenEvent;
import com.sollevel.events.OMThemisProbeStarted;
import com.sollevel.events.wifi.OMWiFiStateChangeEvent;
import com.sollevel.jsonlog.connection.ConnectionLog;
import com.sollevel.network.NetworkCollection;
import com.sollevel.subscriber.EventSubscriber;
import com.sollevel.util.ActivityDetectionUtil;
import com.sollevel.util.CredentialUtils;
import com.sollevel.util.OmLogger;

import java.util.ArrayList;
import java.util.List;

class NetworkProcessor {

    private static final String TAG = "SMCNetworkProcessor";
    /**
     * Cleared once the device receives an IP address and set again on disconnects, connection
     * failures and probe starts; in this class it is read only when a Wi-Fi DISCONNECTED event
     * arrives, to tell whether a connection had been established.
     */
    private boolean canAutoConnect;
    private final Context context;
    private final ConnectionManager connectionManager;
    /**
     * Both intervals come from integer resources multiplied by 1000, so the resources hold
     * seconds; a resource value of 30 gives 30000 ms.
     */
    private final long userSuspendInterval;
    private final long disconnectLagInterval;
    /**
     * Wall-clock end of the current suspension in ms; auto-connect counts as suspended while
     * System.currentTimeMillis() is below it. It starts at the construction time, so the processor
     * begins unsuspended.
     */
    private long suspendUntil;
    /**
     * Set after a login failure carrying status 17100 (directly or in the failover list) when
     * credentials are user supplied, and passed to NetworkSelector.autoConnect; cleared on an
     * account change and on a successful login to a network needing a username and password.
     */
    private boolean credentialsRequired;
    /**
     * Created by reloadPreferenceProfile only when the active profile enables Wi-Fi POI, and
     * nulled by stop(); every use here is null-checked.
     */
    private PoiAutoConnectHandler poiController;

    private AvailableNetworksSubscriber availableNetworksSubscriber;
    private ConnectionProgressSubscriber connectionProgressSubscriber;
    private ThemisProbeSubscriber themisProbeSubscriber;
    private WifiStateSubscriber wifiStateSubscriber;
    private ScreenSubscriber screenSubscriber;
    private ScreenStateListener screenStateListener;
    private PreferenceProfileSubscriber profileChangeSubscriber;

    /**
     * Non-null only between start() and stop(); scans arriving while it is null are rejected with
     * reason 15.
     */
    private NetworkSelector autoConnectController;

    /**
     * Replaced on each completed scan and on qualifying assessment updates; getLastNetworkList
     * returns it as it stands.
     */
    private NetworkCollection lastNetworkList;
    private boolean wifiOff;
    private TypedEventListener<StatusEvent> accountListener;

    private SmartConnectConfig profile;

    /**
     * Optional consumer of scan results; when it returns true, the auto-connect chain is skipped
     * for that scan. It is null after construction.
     */
    private ConnectionManager.AvailableNetworksCallback networksAvailableListener;

    NetworkProcessor(Context context, ConnectionManager connectionManager)
    {
        this.canAutoConnect = true;
        this.suspendUntil = System.currentTimeMillis();
        this.credentialsRequired = false;

        this.context = context;
        this.connectionManager = connectionManager;

        userSuspendInterval = 1000 * context.getResources().getInteger(AppResources.integer.autoconnect_user_suspend_interval);
        disconnectLagInterval = 1000 * context.getResources().getInteger(AppResources.integer.autoconnect_disconnect_lag_interval);

        availableNetworksSubscriber = new AvailableNetworksSubscriber();
        connectionProgressSubscriber = new ConnectionProgressSubscriber();
        themisProbeSubscriber = new ThemisProbeSubscriber();
        wifiStateSubscriber = new WifiStateSubscriber();
        screenSubscriber = new ScreenSubscriber();
        screenStateListener = new ScreenStateListener();
        profileChangeSubscriber = new PreferenceProfileSubscriber();

        networksAvailableListener = null;

        // Registered here so account changes are seen even before start(); start() registers
        // again, which first detaches this listener.
        registerAccountListener();

        // The available-networks subscriber is subscribed only here and is not removed by stop(),
        // so scans keep arriving and are rejected with reason 15 while stopped.
        EventCenter.getInstance().subscribe(OMAvailableNetworksEvent.class, availableNetworksSubscriber);

        EventCenter.getInstance().subscribe(OMConnectionProgressEvent.class, connectionProgressSubscriber);

        EventCenter.getInstance().subscribe(OMWiFiStateChangeEvent.class, wifiStateSubscriber);

        EventCenter.getInstance().subscribe(OMScreenEvent.class, screenSubscriber);

        EventCenter.getInstance().subscribe(OMThemisProbeStarted.class, themisProbeSubscriber);

        EventCenter.getInstance().subscribe(OMPreferenceProfileChangeEvent.class, profileChangeSubscriber);
    }

    /**
     * Sets suspendUntil to now plus the delay; a delay of 0 ends any running suspension, because
     * every later check compares a later time against it.
     */
    private void suspendFor(long suspendMillis)
    {
        suspendUntil = System.currentTimeMillis() + suspendMillis;
    }

    private class ThemisProbeSubscriber extends EventSubscriber<OMThemisProbeStarted>
    {
        @Override
        public void onEvent(OMThemisProbeStarted event) {

            // A probe start re-arms canAutoConnect, so a later DISCONNECTED event is not taken as
            // the drop of an established connection.
            canAutoConnect = true;

        }
    }

    private class ConnectionProgressSubscriber extends EventSubscriber<OMConnectionProgressEvent>
    {
        @Override
        public void onEvent(OMConnectionProgressEvent event)
        {

            ConnectionStatus mStatus = event.getStatus();

            // Every progress event first cancels a pending POI delayed connect; the failure cases
            // below may then schedule a new one for the failing network.
            if (poiController != null)
            {
                poiController.cancelDelayTimer();
            }

            switch (mStatus)
            {
                case RECEIVED_IP:
                {
                    // Marks the device as connected; the DISCONNECTED case relies on this to
                    // detect the loss of a working connection.
                    canAutoConnect = false;
                    break;
                }

                case LOGIN_FAILED:
                {
                    // The retry is handed to the POI handler for the same network that failed.
                    if (poiController != null)
                        poiController.scheduleConnect((com.sollevel.conn.wlan.WifiNetwork) event.getNetwork());

                    // Status 17100 with user-entered credentials blocks credential-based
                    // auto-connect until a login succeeds or the account changes; with
                    // auto-assigned credentials it changes nothing here.
                    if (event.getStatusCode() == 17100)
                    {
                        if (!(UserPreferences.getInstance(context)).isAutoAssignedCredentials())
                        {
                            OmLogger.i(TAG, "Login failed. Disabling AutoConnect for credential based networks");
                            credentialsRequired = true;
                        }
                    } else if (event.getStatusCode() == 21001)
                    {
                        // Status 21001 re-enables auto-connect only for auto-assigned credentials
                        // and an automatic or user-started attempt.
                        if ((UserPreferences.getInstance(context)).isAutoAssignedCredentials()
                                && isAutoOrUserConnection(event.getConnectionMode())) {
                            canAutoConnect = true;
                        }
                    }
                    else
                    {
                        // Any other code may still carry 17100 inside the failover error list.
                        checkFailoverLoginFailure(event.getExtras(), (UserPreferences.getInstance(context)).isAutoAssignedCredentials());
                    }
                    break;
                }

                case LOGIN_SUCCESS:
                {
                    // The block is cleared only when the successful login used user credentials on
                    // a Wi-Fi network that asks for a username and password.
                    if (!(UserPreferences.getInstance(context)).isAutoAssignedCredentials() && (event.getNetwork() != null)
                        && (event.getNetwork() instanceof com.sollevel.conn.wlan.WifiNetwork)
                        && ((com.sollevel.conn.wlan.WifiNetwork) (event.getNetwork())).requiresUsernamePassword()
                      )
                    {
                        credentialsRequired = false;
                    }
                    break;
                }

                case AUTO_DISCONNECT:
                case DISCONNECTING:
                {
                    canAutoConnect = true;
                    break;
                }

                case ASSOCIATION_FAILED:
                case IP_CONFIG_FAILED:
                case CERTIFICATE_EXPIRED:
                case WIFI_KEY_INVALID:
                case CONNECTION_FAILED:
                {
                    if (poiController != null)
                        poiController.scheduleConnect((com.sollevel.conn.wlan.WifiNetwork) event.getNetwork());

                    // Attempts from other connection sources leave canAutoConnect unchanged.
                    if (isAutoOrUserConnection(event.getConnectionMode()))
                    {
                        canAutoConnect = true;
                    }
                    break;
                }

                case DISCONNECTED:
                {
                    if ((event.getNetwork() != null) && (event.getNetwork() instanceof com.sollevel.conn.wlan.WifiNetwork))
                    {
                        com.sollevel.conn.wlan.WifiNetwork wifiNetwork = (com.sollevel.conn.wlan.WifiNetwork) (event.getNetwork());

                        // Only a drop after RECEIVED_IP is acted on; if canAutoConnect is still
                        // true, no connection has been established since it was last re-armed.
                        if (!canAutoConnect)
                        {
                            // With no saved native configuration for this SSID and security, the
                            // disconnect is taken as a user action: suspend for the user interval
                            // and re-arm. With a saved configuration, it is taken as lost
                            // association and only the shorter lag interval applies, leaving
                            // canAutoConnect false.
                            if (!connectionManager.hasSavedWifiConfigurations(wifiNetwork.getSSID(), wifiNetwork.getSecurity()))
                            {
                                OmLogger.i(TAG, "User initiated native disconnect. Suspending AutoConnect ", wifiNetwork.getSSID());
                                suspendAutoConnect(true);
                                canAutoConnect = true;
                            }
                            else
                            {
                                OmLogger.i(TAG, "Device has lost association to the network. Suspending AutoConnect for a short interval");
                                suspendFor(disconnectLagInterval);
                            }
                        }

                    }
                    break;
                }
                default:
                    break;
            }
        }

        /**
         * Looks for status 17100 in the LoginStatus failover list; extras of any other type, or a
         * null list, count as no failover failure.
         */
        private void checkFailoverLoginFailure(Object extras, boolean isAutoAssignedCredentials)
        {
            boolean isFailoverLoginFailure = false;

            if (extras != null && extras instanceof LoginStatus)
            {
                List<Integer> errorList = ((LoginStatus) extras).getFailoverErrorList();

                isFailoverLoginFailure = errorList != null && errorList.contains(Integer.valueOf(17100));
            }

            //if credentials are not Auto assigned, disable AUTO CONNECT for Failover Authentication Error
            if (isFailoverLoginFailure && !isAutoAssignedCredentials)
            {
                ConnectionLog.i(TAG, "Login failed during failover. Disabling AutoConnect for credential based networks");
                credentialsRequired = true;
            }

        }

        /**
         * To know whether connection is auto connection or user connection
         *
         * @param source connection source
         * @return true - if auto or user connection
         */
        private boolean isAutoOrUserConnection(ConnectionSource source)
        {
            return source == ConnectionSource.AUTO_CONN || source == ConnectionSource.USER_CONN;
        }

    }

    private class WifiStateSubscriber extends EventSubscriber<OMWiFiStateChangeEvent>
    {
        @Override
        public void onEvent(OMWiFiStateChangeEvent wiFiStateChangeEvent)
        {

            // A null event is treated as state 3, the same value that marks Wi-Fi as off below.
            int curWiFiState = (wiFiStateChangeEvent != null)
                    ? wiFiStateChangeEvent.getCurrentWiFiState()
                    : 3;

            wifiOff = (curWiFiState == 3);

            onWifiDisabled(wifiOff);

        }
    }

    /**
     * Turning Wi-Fi off clears the selector history and ends any suspension, so the first scan
     * after re-enabling is evaluated fresh; turning it on does nothing here.
     */
    private void onWifiDisabled(boolean disabled)
    {
        if (disabled)
        {
            if (autoConnectController != null)
            {
                autoConnectController.flushHistory();
            }

            suspendAutoConnect(false);
        }
    }

    /**
     * Holds the latest screen state and its timestamp for NetworkSelector, which receives this
     * instance in start(); switching the screen on ends any suspension.
     */
    class ScreenStateListener
    {
        private long lastScreenChange;
        private boolean screenOn;

        //2 minutes in millis
        private final long screenOffTimeout;

        ScreenStateListener()
        {
            lastScreenChange = System.currentTimeMillis();
            // 120 * 1000 = 120000 ms, two minutes.
            screenOffTimeout = 120 * 1000;
        }

        public void onScreenStateChanged(boolean screenOn)
        {
            this.screenOn = screenOn;
            lastScreenChange = System.currentTimeMillis();

            if (screenOn)
            {
                suspendAutoConnect(false);
            }
        }
    }

    private class ScreenSubscriber extends EventSubscriber<OMScreenEvent>
    {
        @Override
        public void onEvent(OMScreenEvent screenEvent)
        {
            if (screenEvent != null)
            {
                boolean isScreenOn = screenEvent.isScreenOn();

                // Screen events are dropped while stopped, because no selector exists then.
                if (autoConnectController != null)
                    autoConnectController.onScreenChanged(isScreenOn);
            }
        }
    }

    private class AvailableNetworksSubscriber extends EventSubscriber<OMAvailableNetworksEvent>
    {
        private void stopDetection()
        {
            ActivityDetectionUtil.stopDetection(context);
        }

        /**
         * Broadcasts the no-connect reason and, when asked, also stops activity detection. Every
         * early rejection passes true, while a reason returned by NetworkSelector.autoConnect
         * passes false, so detection continues.
         */
        private void applyNoConnectReason(int noConnectReason, boolean clearFutureIntents)
        {
            if (clearFutureIntents)
            {
                stopDetection();
            }

            connectionManager.broadcastNoConnectReason(noConnectReason);
        }

        @Override
        public void onEvent(OMAvailableNetworksEvent availableNetworksEvent)
        {
            // Only ScanCompleted runs selection; AssessmentUpdate is handled only while
            // auto-connect is enabled in ConfigManager, and other update types are ignored.
            if (availableNetworksEvent.getUpdateType() == OMAvailableNetworksEvent.EventType.ScanCompleted)
            {
                lastNetworkList = availableNetworksEvent.getNetworkList();
                List<com.sollevel.conn.wlan.WifiNetwork> allNetworks = lastNetworkList.getAllNetworks();

                //a registered callback may consume the scan results
                if (networksAvailableListener != null)
                {
                    // The callback receives package WifiNetwork wrappers, built from each non-null
                    // scan entry, rather than the sollevel objects.
                    ArrayList<WifiNetwork> legacyList = new ArrayList<WifiNetwork>();

                    if (lastNetworkList != null)
                    {

                        for (com.sollevel.conn.wlan.WifiNetwork network : allNetworks)
                        {
                            if (network != null)
                            {
                                legacyList.add(new WifiNetwork(network));
                            }

                        }
                    }

                    if (networksAvailableListener.onNetworksAvailable(legacyList))
                    {
                        return;
                    }
                }

                // Gates run in this order and the first that fails ends the scan: not started
                // (15), POI handler rejection (its own non-zero code), connecting or connected
                // (14), auto-connect disabled (10), suspension running (4). For example, a scan
                // arriving 5 s into a 30 s user suspension, with everything else passing, ends
                // with reason 4.
                if (autoConnectController == null)
                {
                    applyNoConnectReason(15, true);

                    OmLogger.i(TAG, "SDK is not in Activated state, don't process networks for selection");

                    return;
                }

                int selectorRejectReason;

                // The POI handler sees every scan before normal selection; a return of 0 lets
                // selection continue.
                if ((poiController != null) && ((selectorRejectReason = poiController.selectAndConnect(allNetworks)) != 0))
                {
                    OmLogger.d(TAG, String.format("NoConnectReasonConstant from Network Selector = %d", selectorRejectReason));

                    applyNoConnectReason(selectorRejectReason, true);

                    return;
                }

                if (connectionManager.isConnecting())
                {
                    OmLogger.d(TAG, "Device is in connecting phase or already connected");

                    applyNoConnectReason(14, true);

                    return;
                }

                if (!ConfigManager.getInstance(context).isAutoConnect())
                {
                    OmLogger.d(TAG, "AutoConnect is disabled, don't do any action for selecting the network");

                    applyNoConnectReason(10, true);

                    return;
                }

                if (System.currentTimeMillis() < suspendUntil)
                {
                    OmLogger.d(TAG, "AutoConnect is suspend because of user interaction");

                    applyNoConnectReason(4, true);

                    return;
                }

                // The selector gets the active profile and the credential block flag; a result of
                // -1 or below means there is nothing to report, and any value from 0 up is
                // broadcast.
                selectorRejectReason = autoConnectController.autoConnect(allNetworks, profile, credentialsRequired);

                if (selectorRejectReason > -1)
                {
                    OmLogger.d(TAG, String.format("NoConnectReasonConstant from Network Selector %d", selectorRejectReason));

                    applyNoConnectReason(selectorRejectReason, false);
                }
            }
            else if (ConfigManager.getInstance(context).isAutoConnect() && (availableNetworksEvent.getUpdateType() == OMAvailableNetworksEvent.EventType.AssessmentUpdate))
            {
                handleAssessmentUpdate(availableNetworksEvent);
            }

        }
    }

    /**
     * Retries the current connection when the connection status code is 107 and the active network
     * is a package WifiNetwork. The scanned network matching its SSID and security must have a
     * non-empty Themis networks response and pass shouldProceedToLogin. The retry keeps the
     * original connection mode.
     */
    private void handleAssessmentUpdate(OMAvailableNetworksEvent availableNetworksEvent)
    {
        ConnectionStatusEvent statusEvent = connectionManager.getConnectionState();
        Network2 active = connectionManager.getActiveNetwork();

        if (statusEvent.getConnectionStatusCode() == 107
          && active != null
          && active instanceof WifiNetwork)
        {
            lastNetworkList = availableNetworksEvent.getNetworkList();
            com.sollevel.conn.wlan.WifiNetwork network = lastNetworkList.getNetwork(((WifiNetwork) active).getSsid(), ((WifiNetwork) active).getSecurity());

            if (network != null)
            {
                Credentials credentials = com.sollevel.conn.ConnectionManager.getInstance(context).getCredentials(network);

                if (!network.hasEmptyThemisNetworksResponse() && shouldProceedToLogin(network, credentials))
                {
                    connectionManager.retryConnection(statusEvent.getConnectionMode());
                }
            }
        }
    }

    private boolean shouldProceedToLogin(com.sollevel.conn.wlan.WifiNetwork network, Credentials cred) {

        // Login may go ahead when no username and password are needed, when CredentialUtils
        // reports credentials set, or when they came from an API; login is skipped only if all
        // three fail.
        if (!network.requiresUsernamePassword() || CredentialUtils.areCredentialsSet(context, cred) || cred.isCredentialsFromAPI()) {
            return true;
        }
        else {
            OmLogger.d(TAG, "Will not proceed to login as credentials are missing");
            return false;
        }

    }

    /**
     * The profile is loaded first so poiController exists before the selector is created; creating
     * the selector is what lets scans pass the first gate.
     */
    void start()
    {
        reloadPreferenceProfile();
        registerAccountListener();

        autoConnectController = new NetworkSelector(context, connectionManager, screenStateListener);

        // These subscriptions repeat the constructor's, so a restart after stop() receives these
        // events again.
        EventCenter.getInstance().subscribe(OMConnectionProgressEvent.class, connectionProgressSubscriber);

        EventCenter.getInstance().subscribe(OMWiFiStateChangeEvent.class, wifiStateSubscriber);

        EventCenter.getInstance().subscribe(OMScreenEvent.class, screenSubscriber);

        EventCenter.getInstance().subscribe(OMThemisProbeStarted.class, themisProbeSubscriber);

        EventCenter.getInstance().subscribe(OMPreferenceProfileChangeEvent.class, profileChangeSubscriber);
    }

    void suspendAutoConnect(boolean withInterval)
    {
        // true applies the user interval from resources; false sets a zero-length suspension,
        // ending any current one.
        long interval = withInterval ? userSuspendInterval : 0;

        suspendFor(interval);
    }

    /**
     * With an active package WifiNetwork, connecting is allowed only when no suspension is running
     * and the candidate's SSID differs from the active one, so a candidate with the active SSID
     * returns false even when unsuspended. Without such an active network, it returns true.
     */
    boolean canConnectTo(com.sollevel.conn.wlan.WifiNetwork network)
    {
        Network2 activeNetwork = connectionManager.getActiveNetwork();

        if ((activeNetwork != null) && (activeNetwork instanceof WifiNetwork))
        {
            return (System.currentTimeMillis() >= suspendUntil)
                    && !network.isSsidSame(((WifiNetwork) activeNetwork).getSsid());
        }

        //there's no wifi network active; we can connect whether user switched it off or not.
        return true;
    }

    void stop()
    {
        // Teardown runs only after a start(); a further call just logs.
        if (autoConnectController != null)
        {
            autoConnectController.pauseAutoConnect();
            EventManager.getInstance().detachListener(accountListener);
            EventCenter.getInstance().unsubscribe(connectionProgressSubscriber);
            EventCenter.getInstance().unsubscribe(wifiStateSubscriber);
            EventCenter.getInstance().unsubscribe(screenSubscriber);
            EventCenter.getInstance().unsubscribe(themisProbeSubscriber);
            autoConnectController.uninitialize();

            if (poiController != null)
            {
                poiController.onSuspendState();
            }

            // Nulling both makes later scans fail the first gate with reason 15 until start() is
            // called again.
            autoConnectController = null;
            poiController = null;
        }
        else
        {
            OmLogger.i(TAG, "Auto Connect is not initialized");
        }
    }

    NetworkCollection getLastNetworkList()
    {
        return lastNetworkList;
    }

    /**
     * Fetches the active profile: a missing manager returns early and leaves profile unchanged,
     * while a null active profile is stored before returning. An SmcException is logged and not
     * rethrown.
     */
    private void reloadPreferenceProfile()
    {

        try
        {
            ConfigProvider mgr = SmartConnectSdk.getSMCPreferenceProfileManager();

            if (mgr == null)
            {
                return;
            }

            profile = mgr.getActive();

            if (profile == null)
            {
                return;
            }

            // The motion flag is applied only when motion tracking is enabled in the profile.
            if (profile.getIsMotionTrackingEnabled())
            {
                ActivityDetectionUtil.setMovingConfigFlag(profile.getMotionFlag());
            }

            if(profile.getIsWiFiPOIEnable())
            {
                // A new POI handler is built on each reload with POI enabled, replacing any
                // earlier one.
                poiController = new PoiAutoConnectHandler(context,connectionManager, this);
            }
        }
        catch (SmcException e)
        {
            OmLogger.e(TAG, "Exception in PreferenceProfileChangeReceiver" + e.toString());
        }
    }

    private void registerAccountListener()
    {
        // Detaching the previous listener keeps a single account listener attached across the
        // constructor, start() and repeated calls.
        if (accountListener != null)
        {
            EventManager.getInstance().detachListener(accountListener);
        }
        accountListener = new TypedEventListener<StatusEvent>(StatusEvent.class)
        {

            @Override
            public void onEvent(StatusEvent event)
            {
                ConnectionLog.i(TAG, "account changed");
                // An account change drops any credential block and, if started, has the selector
                // refresh its credentials.
                credentialsRequired = false;

                if (autoConnectController != null)
                {
                    autoConnectController.refreshCredentials();
                }

            }

        };

        EventManager.getInstance().attachListener(accountListener);

    }

    private class PreferenceProfileSubscriber extends EventSubscriber<OMPreferenceProfileChangeEvent>
    {
        @Override
        public void onEvent(OMPreferenceProfileChangeEvent event)
        {
            OmLogger.i(TAG, "Preference profile is changed");
            // Reloading may replace profile and poiController; the new profile is used from the
            // next scan onward.
            reloadPreferenceProfile();
        }
    }

}
