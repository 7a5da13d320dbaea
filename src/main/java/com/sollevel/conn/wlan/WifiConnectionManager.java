/*
 * Drives Wi-Fi connections through the platform WifiManager. connect() finds or adds a saved
 * configuration, enables it (on Android M and later from a background thread), persists it and
 * arms a timeout, while saveConfiguration, updatekey and the delete and remove methods edit the
 * saved list. After initialize() subscribes three listeners to EventCenter, Wi-Fi state, network
 * state and supplicant state events flow into onWifiStateChanged, onNetworkStateChanged and
 * onSupplicantStateChanged. Those handlers turn them into WifiLinkEvent subclasses for the single
 * WifiLinkListener. They share currentNetwork, linkState, supplicantState, connectInProgress,
 * linkConnected and obtainIpTimedOut with the timeout Handler, which reports an IP or association
 * failure unless it is cancelled first. updateConnectionInfo keeps currentNetwork in step with
 * whatever SSID the system reports, including networks that no connect() call started.
 */
package com.sollevel.conn.wlan;

import android.annotation.TargetApi;
import android.app.NotificationManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import com.fendatro.smartconnect.autoconnect.NetworkRemovalGuard;
import com.sollevel.AppResources;
import com.sollevel.activation.LinkState;
import com.sollevel.activation.SupplicantState2;
import com.sollevel.bus.EventCenter;
import com.sollevel.conn.Credentials;
import com.sollevel.conn.wlan.events.LinkAssociationFailedEvent;
import com.sollevel.conn.wlan.events.LinkAuthenticatingEvent;
import com.sollevel.conn.wlan.events.LinkAuthenticationFailed;
import com.sollevel.conn.wlan.events.LinkConnectedEvent;
import com.sollevel.conn.wlan.events.LinkConnectingEvent;
import com.sollevel.conn.wlan.events.LinkDisconnectedEvent;
import com.sollevel.conn.wlan.events.LinkDisconnectingEvent;
import com.sollevel.conn.wlan.events.LinkIPFailedEvent;
import com.sollevel.conn.wlan.events.LinkInitiatedEvent;
import com.sollevel.conn.wlan.events.ObtainIPAddrEvent;
import com.sollevel.conn.wlan.events.WifiKeyInvalidEvent;
import com.sollevel.conn.wlan.events.WifiKeyRequiredEvent;
import com.sollevel.conn.wlan.events.WifiLinkEvent;
import com.sollevel.config.WifiNetworkRecord;
import com.sollevel.events.wifi.OMWiFiNetworkChangedEvent;
import com.sollevel.events.wifi.OMWiFiStateChangeEvent;
import com.sollevel.events.wifi.OMWiFiSupplicantStateEvent;
import com.sollevel.jsonlog.connection.ConnectionLog;
import com.sollevel.subscriber.EventSubscriber;
import com.sollevel.util.AppUtil;
import com.sollevel.util.DeviceInfo;
import com.sollevel.util.StringUtil2;

import java.util.ArrayList;
import java.util.List;

/**
 * Manages Wi-Fi configurations and connections and reports link events to a listener.
 */
public class WifiConnectionManager {

    /**
     * Log tag for the manager's own ConnectionLog calls and those of its handler and listener
     * classes; WifiLockManager logs under its own tag.
     */
    private static final String TAG = "OM.WifiManager";

    /**
     * Both locks are created in initialize(), so these public fields are null until it has run;
     * callers acquire and release them through WifiLockManager.
     */
    public WifiLockManager fullWifiLock;
    public WifiLockManager scanOnlyWifiLock;


    /**
     * Receives each link event through notifyLinkListener, which drops events when the constructor
     * was given a null listener.
     */
    interface WifiLinkListener {
        void onWifiLinkNotification(WifiLinkEvent event);
    }

    /**
     * the Android system context for the application
     */
    private Context context;
    /**
     * The WiFiManager instance
     */
    private WifiManager wifiManager;
    /**
     * Singleton bus on which initialize() subscribes the three listeners below.
     */
    private EventCenter eventBus;
    private WifiLinkListener linkListener;
    /**
     * The listeners are built in the constructor but only subscribed in initialize(), so no bus
     * events reach this manager before initialize() is called.
     */
    private WifiStateChangeListener wifiStateListener;
    private NetworkChangeListener networkChangeListener;



    private SupplicantStateListener supplicantStateListener;
    /**
     * keep track of the pending connection.
     */
    private WifiNetwork currentNetwork;
    /**
     * Last LinkState handled by onNetworkStateChanged, reset to LINK_IDLE when a new connection is
     * tracked. The timeout handler reads it to choose between an IP failure and an association
     * failure, and duplicate LINK_CONNECTED states are filtered against it.
     */
    private LinkState linkState = LinkState.LINK_IDLE;
    /**
     * Written only after onSupplicantStateChanged has handled a new state, so
     * handleSupplicantDisconnect still sees the state before the disconnect, for example
     * FOUR_WAY_HANDSHAKE.
     */
    private SupplicantState2 supplicantState = SupplicantState2.UNINITIALIZED;

    /**
     * Last Wi-Fi radio state. Starting at UNKNOWN makes onWifiStateChanged skip the disconnect
     * event for the first DISABLED report after construction.
     */
    private int wifiState = WifiManager.WIFI_STATE_UNKNOWN;


    // Set while a connection attempt is in progress
    private boolean connectInProgress = false;

    /**
     * Total timeout for Supplicant or DHCP response
     * 30 seconds
     */
    private static final long TIMEOUT_DURATION = 30000;

    /**
     * Used by startTimeout instead of TIMEOUT_DURATION (60000 ms against 30000 ms) when the
     * network record comes from the directory and is 802.1x.
     */
    private static final long TIMEOUT_DURATION_1X = 60000;



    /**
     * Set by connect() once the network is enabled; updatePriority writes the new id and priority
     * back into it, so it must be set before updatePriority runs.
     */
    private WifiConfiguration activeConfiguration;


    /**
     * Built with Handler's no-argument constructor, so it posts to the Looper of the thread that
     * constructs the manager; that thread needs a Looper.
     */
    private Handler timeoutHandler = new WifiTimeoutHandler();

    /**
     * The only message code the timeout handler acts on. startTimeout removes any pending one
     * before posting, so at most one timeout is pending at a time.
     */
    private static final int MSG_TIMEOUT = 2;

     /**
     * Removal Guard for which configurations can be removed.
     */
    private NetworkRemovalGuard removalGuard;

    /**
     * Set once the association/IP timeout has fired.
     */
    private boolean obtainIpTimedOut = false;

    /**
     * Wall-clock time of the last connect() call; isConnectedOrConnecting treats the 10000 ms
     * after it as connecting. Because it starts at 0, that window cannot apply before the first
     * connect().
     */
    private long lastConnectAttemptTime = 0;


    private List<WifiNetwork> pendingNetworks = new ArrayList<>();


    /**
     * True from a first LINK_CONNECTED until the next DISCONNECTED or FAILED state. It lets a drop
     * be reported after connectInProgress was already cleared by the connection, and it backs
     * isAssociated().
     */
    private boolean linkConnected = false;



    /**
     * Constructs an instance of the {@link WifiConnectionManager},
     * used for interacting with the internal WLAN modem.
     *
     * @param context      the application context
     * @param linkListener the link listener
     */
    public WifiConnectionManager(Context context, WifiLinkListener linkListener) {
        // Pairs with the finalize() log so the lifetime of each instance can be followed by its
        // hash code in the connection log.
        ConnectionLog.i(TAG, String.format("constructor %d", this.hashCode()));
        this.context = context;
        this.linkListener = linkListener;
        // All configuration and connection calls of the manager go through this WifiManager;
        // isConnectedOrConnecting is the only method that also queries ConnectivityManager.
        this.wifiManager = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
        // Gives currentNetwork a non-null value so clone() and field reads work before any
        // connection; its SSID is empty, which the isEmptySsid checks treat as no tracked network.
        this.currentNetwork = new WifiNetwork("", "", "", 0, 0.0, "");

        eventBus = EventCenter.getInstance();
        wifiStateListener = new WifiStateChangeListener();
        networkChangeListener = new NetworkChangeListener();
        supplicantStateListener = new SupplicantStateListener();
    }

    /**
     * Calls the superclass finalizer, then logs the hash code to match the constructor entry.
     */
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        ConnectionLog.i(TAG, String.format("finalize %d", this.hashCode()));
    }

    /**
     * Returns list of configured access points in
     * the WLAN modem. This will be empty if the list
     * could not be retrieved or no access points exist.
     *
     * @return the current list of configured access points
     */
    public List<WifiConfiguration> getConfiguredAccessPt() {
        // Returns a new empty list instead of null when the platform call throws or returns null,
        // so callers can iterate without checks.
        List<WifiConfiguration> configs = null;
        try {
            configs = wifiManager.getConfiguredNetworks();
        }catch(Exception ex){
            ConnectionLog.e(TAG, "Exception:", ex.getMessage());
        }
        if (configs == null)
            configs = new ArrayList<>();
        return configs;
    }

    /**
     * Finds the specified configuration for the provided ssid
     * and the security type.  Because with 802.1x, there may be
     * many configurations for the same SSID and encryption, but
     * with different identities (username and certificates). We
     * can't simply search based on SSID on its own.
     *
     * @param ssid
     * @param securityType Can contain values WEP, WPA, WPA2 or 802.1x
     * @return The matching WifiConfiguration or null if no match is found.
     */
    WifiConfiguration findConfiguration(String ssid, String securityType) {
        List<WifiConfiguration> configs;
        WifiConfiguration config;

        configs = getConfiguredAccessPt();

        // Walks from the end of the list, so when several saved entries share the SSID and
        // security type, the one latest in the platform's list is returned.
        for (int i = configs.size() - 1; i >= 0; --i) {
            config = configs.get(i);
            if (matchesSsidAndSecurity(config, ssid, securityType))
                return config;
        }
        return null;
    }

    /**
     * Gets the security type of the WifiConfiguration.
     *
     * @param config The WifiConfiguration.
     * @return Will return one of the following values
     * WEP, WPA, WPA2, EAP, 8021X, or Open if the security could
     * not be determined.
     */
    String getSecurityType(WifiConfiguration config) {
        // Tests the bits in a fixed order and the first match decides: KeyMgmt NONE gives WEP or
        // Open, then WPA_EAP, IEEE8021X, and finally the RSN or WPA protocol bits. Example: NONE
        // with WEP40 set and CCMP clear yields WEP, while NONE with CCMP set yields Open.
        String result = null;
        if (config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE)) {
            // check for WEP
            if (!config.allowedGroupCiphers.get(WifiConfiguration.GroupCipher.CCMP) &&
                    (config.allowedGroupCiphers.get(WifiConfiguration.GroupCipher.WEP40) ||
                            config.allowedGroupCiphers.get(WifiConfiguration.GroupCipher.WEP104)))
                result = "WEP";
            else
                result = "Open";
        } else if (config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_EAP))
            result = "EAP";
        else if (config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.IEEE8021X))
            result = "8021X";
        else if (config.allowedProtocols.get(WifiConfiguration.Protocol.RSN))
            result = "WPA2";
        else if (config.allowedProtocols.get(WifiConfiguration.Protocol.WPA))
            result = "WPA";

        // Reached when nothing above matched, for example an entry whose key management is WPA_PSK
        // but whose allowedProtocols is empty; such an entry is labelled Open for matching.
        if (result == null) {
            ConnectionLog.w(TAG, "Unknown security type from WifiConfiguration, falling back on open.");
            result = "Open";
        }
        return result;
    }

    /**
     * Returns whether the WifiConfiguration matches
     * the given SSID and security type.
     */
    private boolean matchesSsidAndSecurity(WifiConfiguration config, String ssid, String secType) {
        // The security label is compared with String.equals, so the caller must spell the type as
        // getSecurityType does, such as WPA2 or 8021X, and secType must not be null.
        String security = getSecurityType(config);
        return matchesSsid(config, ssid) && secType.equals(security);
    }

    /**
     * Adds a configuration for the network if needed, enables it, persists
     * the configuration and enables it again with all other networks disabled.
     *
     * @param network    the WifiNetwork to connect to.
     * @param credentials the Credentials for connecting to the network.
     * @return true if the connection was started or a key is required, false otherwise.
     */
    public boolean connect(WifiNetwork network, Credentials credentials) {
        // Starts an association: the listener first gets LinkInitiatedEvent, then connect() reuses
        // or adds a saved entry, enables it, arms the timeout and enables it again with all others
        // disabled.
        ConnectionLog.logDiagInfoEx(TAG, "Association to " + network.toString()  + " started");
        boolean success = false;
        // Drops any timeout left from an earlier attempt before the listener hears about the new
        // one.
        cancelTimeout();

        // for interested listeners.
        notifyLinkListener(new LinkInitiatedEvent(network));
        // Later link events report this clone; the networkId assignments further down write to the
        // caller's network argument instead.
        currentNetwork = network.clone();
        // Opens the 10000 ms window in which isConnectedOrConnecting reports true.
        lastConnectAttemptTime = System.currentTimeMillis();
        // Clearing linkState keeps a LINK_CONNECTED left from the previous network from being
        // taken as a duplicate of the new one.
        resetLinkState();

        // First, try to find configured network.
        WifiConfiguration config = findConfiguration(network.getSSID(), network.getSecurity());
        if (config != null) {
            ConnectionLog.v(TAG, " WiFiManager::connectToNetwork. Found configured network "
                    + describeConfiguration(config));
        }

        // Broadcast directory networks have their saved entries removed by SSID so a fresh entry
        // is added. Below API M the found entry is dropped even when delete fails, because delete
        // runs first and the version check only decides after a failure.
        if (network.networkRecord != null && network.networkRecord.getSource() == WifiNetworkRecord.NetworkSource.DIRECTORY) {
            // Try to remove by SSID and security, even if it was not found.
            if (network.networkRecord.getBroadcast() && (delete(network, false) || DeviceInfo.getAndroidSdkVersion() < Build.VERSION_CODES.M))
                config = null;
        }

        if (config == null) {
            // No saved entry and no key yet: the listener is asked for a key and true is returned
            // without enabling anything or arming a timeout.
            if (!isPskAvailable(network)) {
                notifyLinkListener(new WifiKeyRequiredEvent(network));
                return true;
            } else {
                // Flags 0 makes addConfiguration only add the entry; enabling and persisting
                // follow below in connect's own order.
                config = addConfiguration(network, 0, credentials);

                if (config == null) {
                    ConnectionLog.e(TAG, "WiFiManager::connectToNetwork. Config is still null, even after attempting to add configuration.");
                    notifyAssociationFailed(currentNetwork.clone());
                    return false;
                }
                success = true;
            }
        } else {
            // An existing entry is reused by copying its id onto the network, so enableNetwork
            // targets it.
            network.networkId = config.networkId;
            success = true;
        }
        // First enable keeps other networks enabled. On M and later enableNetwork returns true at
        // once, because the platform call runs on a background thread.
        if (!enableNetwork(network, false)) {
            ConnectionLog.e(TAG, "WiFiManager::connectToNetwork. Could not enable network ID "
                    + network.networkId);
            notifyAssociationFailed(currentNetwork.clone());
            success = false;
        } else {
            activeConfiguration = config;
            // The timeout is armed only after the first enable succeeds, so an attempt that failed
            // to enable never produces a later timeout event.
            startTimeout(network);

            // Priority is raised only below API 26; updatePriority needs activeConfiguration,
            // which was set just above.
            if (Build.VERSION.SDK_INT < 26)
                updatePriority(network);

            ConnectionLog.i(TAG, "Configuration got : " + describeConfiguration(config));
            // Persists before the second enable, so the new or reused entry and its priority are
            // stored.
            persistConfiguration();

            // The second enable passes disableOthers=true, leaving this network the only enabled
            // one; a failure here is only logged and success stays true.
            if (!enableNetwork(network, true))
                ConnectionLog.e(TAG, "Could not enable network ID " + network.networkId);

            ConnectionLog.i(TAG, " Enabled network " + network.networkId);

            // Marks an attempt in progress, so a later DISCONNECTED or FAILED state is reported to
            // the listener.
            connectInProgress = true;
        }

        // True when a saved or added entry was enabled or a key was requested; false when adding
        // or the first enable failed.
        return success;
    }


    /**
     * Builds a new WifiConfiguration from the network and credentials and adds it. flags is a bit
     * set, where bit 1 enables and bit 2 persists, so 3 does both and 0 does neither. Returns null
     * when addNetwork gives -1 or a requested step fails, and an added entry is left in place in
     * that case.
     */
    private WifiConfiguration addConfiguration(WifiNetwork network, int flags, Credentials credentials) {
        WifiConfiguration result = null;
        int newNwId;

        WifiConfiguration config = new WifiConfiguration();
        network.updateWifiConfiguration(context, config, credentials);
        ConnectionLog.i(TAG, "addConfiguration:Updated Configuration " + configToString(config, network, credentials, false));

        // addNetwork returns -1 on failure; on success the new id is copied onto both the config
        // and the network, which is also marked configured.
        newNwId = wifiManager.addNetwork(config);

        if (newNwId != -1) {
            config.networkId = newNwId;

            ConnectionLog.i(TAG, "addConfiguration:Network Id from addNetwork " + config.networkId);

            network.setNetworkId(newNwId);
            network.setConfigured(true);

            // flag 1: enable the network
            if ((flags & 1) == 1)
                if (!enableNetwork(network, false))
                    return null;

            // flag 2: persist the configuration
            if ((flags & 2) == 2)
                if (!persistConfiguration())
                    return null;

            ConnectionLog.i(TAG, "addConfiguration:Returned config " + configToString(config, network, credentials, false));
            result = config;
        }
        return result;
    }

    /**
     * Cancels the wifi interface timeout event
     * and logs it.
     */
    private void cancelTimeout() {
        // The check only serves the log line; removeMessages would do nothing if no timeout were
        // pending.
        if (timeoutHandler.hasMessages(MSG_TIMEOUT)) {
            ConnectionLog.i(TAG, "remove timeout message");
            timeoutHandler.removeMessages(MSG_TIMEOUT);
        }
    }

    /**
     * On M and later the call is handed to enableNetworkAsync and true is returned without knowing
     * the outcome; below M the platform result is returned directly.
     */
    private boolean enableNetwork(WifiNetwork network, boolean disableOthers) {
        ConnectionLog.i(TAG, "NEtwork Id" + network.networkId);
        if(DeviceInfo.getAndroidSdkVersion() >= Build.VERSION_CODES.M ) {
            enableNetworkAsync(network.networkId, disableOthers);
            return true;
        }
        boolean result = wifiManager.enableNetwork(network.networkId, disableOthers);

        if (result)
            ConnectionLog.i(TAG, "Enabled Network Id = " + network.networkId);

        return result;
    }

    /**
     * Interprets a supplicant DISCONNECTED from the state before it (supplicantState is not yet
     * updated) and the supplicant error code. At most one branch runs, and a disconnect that
     * matches none of them produces no event here.
     */
    private void handleSupplicantDisconnect(int errorCode) {
        ConnectionLog.i(TAG, "Last Supplicant state:", supplicantState);

        // is1x is false when the network has no record.
        boolean is1x = currentNetwork.networkRecord != null && currentNetwork.networkRecord.is8021X();

        // A disconnect during the four-way handshake on a non-802.1x network with a record is
        // reported as an invalid key, and the attempt ends with its timeout cancelled.
        if (supplicantState == SupplicantState2.FOUR_WAY_HANDSHAKE) {
            if (currentNetwork.networkRecord != null && !is1x) {
                // still in authentication process during a disconnect
                // this is most likely due to incorrect PSK ....
                notifyLinkListener(new WifiKeyInvalidEvent(currentNetwork.clone()));
                cancelTimeout();
                connectInProgress = false;
            }
        } else if (is1x && errorCode == WifiManager.ERROR_AUTHENTICATING) {
            // 802.1x authentication failure is recognised only from ERROR_AUTHENTICATING, and only
            // when the previous state was not FOUR_WAY_HANDSHAKE.
            ConnectionLog.e(TAG, "8021x authentication failed");
            notifyLinkListener(new LinkAuthenticationFailed(currentNetwork.clone()));
            cancelTimeout();
            connectInProgress = false;
        } else if (isLollipopAnd8021x(currentNetwork) && !isEmptySsid(currentNetwork.ssid)) {
            // Disconnects of 802.1x networks on Lollipop and later are reported here, because
            // onNetworkStateChanged skips them; currentNetwork is cleared afterwards.
            ConnectionLog.i(TAG, "disconnected from 8021x network - ", currentNetwork.ssid, currentNetwork.bssid);
            notifyLinkListener(new LinkDisconnectedEvent(currentNetwork.clone()));
            currentNetwork.clear();
            connectInProgress = false;
        }
    }

    /**
     * Starts the interface event timeout, restarting if necessary.
     * Directory 802.1x networks get a longer timeout.
     */
    private void startTimeout(WifiNetwork network) {
        // Restarts rather than adds: any pending timeout is removed before a new one is posted.
        cancelTimeout();

        // Example: a directory record that is 802.1x waits 60000 ms, while a directory PSK network
        // or a network without a record waits 30000 ms.
        if ( (network.networkRecord != null && network.networkRecord.getSource() == WifiNetworkRecord.NetworkSource.DIRECTORY)
                && network.networkRecord.is8021X())
            timeoutHandler.sendEmptyMessageDelayed(MSG_TIMEOUT, TIMEOUT_DURATION_1X);
        else
            timeoutHandler.sendEmptyMessageDelayed(MSG_TIMEOUT, TIMEOUT_DURATION);

        // Clearing the flag lets the next drop during IP acquisition be reported as an IP failure
        // again.
        obtainIpTimedOut = false;
    }

    /**
     * Notifies the listener that a WiFi link event has occurred.
     *
     * @param wifiLinkEvent the WiFi link event
     */
    private void notifyLinkListener(WifiLinkEvent wifiLinkEvent) {
        // A null event is logged and dropped, so the listener never receives null.
        if (wifiLinkEvent == null) {
            ConnectionLog.e(TAG, "error... received null WifiStateEvent");
            return;
        }
        if (linkListener != null)
            linkListener.onWifiLinkNotification(wifiLinkEvent);
    }

    // This handles OM WifiManager's NETWORK_STATE_CHANGED broadcast
    private void onNetworkStateChanged(LinkState detailedState, String bssid,NetworkInfo networkInfo) {
        // Maps each detailed link state to a listener event and keeps linkState, connectInProgress
        // and linkConnected in step with it.
        ConnectionLog.i(TAG, "onNetworkStateChanged", " BSSID: ", bssid, " detailed state: ", detailedState);
        //if device is connected to WiFi network
        if (!isLinkDown(detailedState)) {
            // Connection info is refreshed for every state except DISCONNECTING, DISCONNECTED and
            // FAILED; this may switch currentNetwork before the events below are built from it.
            updateConnectionInfo(bssid, networkInfo);
        }

        switch (detailedState) {
            case LINK_DISCONNECTING:
                notifyLinkListener(new LinkDisconnectingEvent(currentNetwork.clone()));
                break;
            case LINK_DISCONNECTED:
            case LINK_FAILED:

                // The pending timeout is cancelled so it cannot fire after the link went down.
                cancelTimeout();
                // A drop while obtaining an address is an IP failure, unless the timeout already
                // reported one and set obtainIpTimedOut.
                if (linkState == LinkState.LINK_OBTAINING_IPADDR && !obtainIpTimedOut) {
                    ConnectionLog.e(TAG, "failed to obtain ip!");
                    notifyLinkListener(new LinkIPFailedEvent(currentNetwork.clone()));
                }

                // Notify about disconnect only if connect was initiated
                if ((connectInProgress || linkConnected) && !isLollipopAnd8021x(currentNetwork)) {
                    // A disconnect is reported only for an attempt in progress or an established
                    // link, and not for Lollipop 802.1x networks, which handleSupplicantDisconnect
                    // reports; the tracked network is then cleared.
                    ConnectionLog.i(TAG, "disconnected from", currentNetwork.ssid, currentNetwork.bssid);
                    notifyLinkListener(new LinkDisconnectedEvent(currentNetwork.clone()));
                    currentNetwork.clear();
                    connectInProgress = false;
                }

                linkState = LinkState.LINK_IDLE;
                // Clearing linkConnected makes the next LINK_CONNECTED count as a new connection.
                linkConnected = false;
                break;

            case LINK_CONNECTING:
                // Without a tracked SSID nothing is announced and no attempt is marked in
                // progress.
                if (!isEmptySsid(currentNetwork.getSSID())) {
                    notifyLinkListener(new LinkConnectingEvent(currentNetwork.clone()));
                    connectInProgress = true;
                }
                break;
            case LINK_CONNECTED:
                // Connected ends the attempt. A repeated LINK_CONNECTED is logged but not
                // announced again, and the timeout is cancelled only on the first one.
                connectInProgress = false;
                if (linkState == LinkState.LINK_CONNECTED) {
                    ConnectionLog.i(TAG, "ignoring duplicate CONNECTED state");
                } else {
                    linkConnected = true;
                    cancelTimeout();
                    notifyLinkListener(new LinkConnectedEvent(currentNetwork.clone()));
                }

                break;
            case LINK_OBTAINING_IPADDR:
                ConnectionLog.i(TAG, "obtaining ip address");
                // As with connecting, the address event is sent only while an SSID is tracked.
                if (!isEmptySsid(currentNetwork.getSSID())) {
                    notifyLinkListener(new ObtainIPAddrEvent(currentNetwork.clone()));
                }
                break;
            case LINK_AUTHENTICATING:
                notifyLinkListener(new LinkAuthenticatingEvent(currentNetwork.clone()));
                break;
            case LINK_SCANNING:
            case VERIFYING_POOR_LINK:
            case UNKNOWN:
                // These intermediate states must not overwrite LINK_OBTAINING_IPADDR; returning
                // early keeps it, so a later drop or timeout still counts as an IP failure.
                if (linkState == LinkState.LINK_OBTAINING_IPADDR) {
                    // keep the obtaining-IP state
                    return;
                }
                break;
            default:
                break;
        }
        // Recorded after the switch so that the cases above compare against the previous state.
        linkState = detailedState;

    }


    /**
     * Returns whether the given supplicant state is in a non-transitioning
     * or no activity state.
     *
     * @param state the supplicant state in question
     * @return true if supplicant is in an idle state
     */
    private boolean isSupplicantIdle(SupplicantState2 state) {
        // States listed here mean no association is under way; onSupplicantStateChanged skips the
        // connection-info refresh for them. Any other state, such as ASSOCIATING or COMPLETED,
        // returns false.
        boolean result = false;
        switch (state) {
            case DISCONNECTED:
            case INACTIVE:
            case DORMANT:
            case INTERFACE_DISABLED:
            case INVALID:
            case UNINITIALIZED:
                result = true;
                break;
        }
        return result;
    }

    /**
     * Returns whether the given link state is a disconnecting,
     * disconnected or failed state.
     *
     * @param state the link state in question
     * @return true if the link is down
     */
    private boolean isLinkDown(LinkState state) {
        // Used to skip the connection-info refresh while the link is going down or is down.
        boolean result = false;
        switch (state) {
            case LINK_DISCONNECTING:
            case LINK_DISCONNECTED:
            case LINK_FAILED:
                result = true;
                break;
        }
        return result;
    }

    // Check if the ssid passed is empty.
    private boolean isEmptySsid(String ssid) {
        return (StringUtil2.isNullOrEmpty(ssid));
    }

    /**
     * Gets the current configuration for the connection ID
     *
     * @param connId the connection id
     * @return the corresponding WifiConfiguration
     */
    private WifiConfiguration getConfigurationById(int connId) {
        // Linear scan of the platform list; returns null when the list is null or no entry has the
        // id, which includes the id -1.
        List<WifiConfiguration> configs = wifiManager.getConfiguredNetworks();
        if (configs != null) {
            for (WifiConfiguration config : configs) {
                if (config.networkId == connId)
                    return config;
            }
        }
        return null;
    }

    /**
     * Gets the current security type setting.
     *
     * @return the current security type
     */
    private String getCurrentSecurityType() {
        // Classifies the entry currently in use with rules of its own: WEP is detected from the
        // SHARED auth algorithm, and WPA or WPA2 only when WPA_PSK is allowed. It returns Open
        // when there is no connection info, the id is -1, no saved entry has that id, or WPA_PSK
        // is set with neither protocol bit.
        WifiInfo info = wifiManager.getConnectionInfo();

        String result = "Open";
        if (info == null || info.getNetworkId() == -1)
            return result;
        WifiConfiguration config = getConfigurationById(info.getNetworkId());
        if (config == null)
            return result;
        if (config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE)) {
            if (config.allowedAuthAlgorithms.get(WifiConfiguration.AuthAlgorithm.SHARED)) {
                result = "WEP";
            } else {
                result = "Open";
            }
        } else if (config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK)) {
            if (config.allowedProtocols.get(WifiConfiguration.Protocol.RSN))
                result = "WPA2";
            else if (config.allowedProtocols.get(WifiConfiguration.Protocol.WPA))
                result = "WPA";
        } else if (config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_EAP))
            result = "EAP";
        else if (config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.IEEE8021X))
            result = "8021X";

        return result;
    }

    /**
     * Notifies listener that an association failed.
     *
     * @param network the WifiNetwork for which notification should be issued (not necessarily the network just connected).
     */
    private void notifyAssociationFailed(WifiNetwork network) {
        notifyLinkListener(new LinkAssociationFailedEvent(network));
    }

    /**
     * Builds a capabilities string from the configuration of the active network.
     *
     * @return the capabilities string, at least "[ESS]"
     */
    private String getCurrentCapabilities() {
        WifiInfo info = wifiManager.getConnectionInfo();
        // Starts from [ESS] and appends one tag for each of WPA_PSK, WPA_EAP and IEEE8021X that is
        // allowed, so an entry can carry several. Example: WPA_PSK with RSN gives [ESS][WPA2-PSK];
        // with no connected network the result is [ESS] alone.
        StringBuffer result = new StringBuffer("[ESS]");

        if (info == null || info.getNetworkId() == -1)
            return result.toString();

        WifiConfiguration config = getConfigurationById(info.getNetworkId());
        if (config == null)
            return result.toString();

        if (config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK)) {
            if (config.allowedProtocols.get(WifiConfiguration.Protocol.RSN))
                result.append("[WPA2-PSK]");
            else
                result.append("[WPA-PSK]");
        }

        if (config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_EAP)) {
            if (config.allowedProtocols.get(WifiConfiguration.Protocol.RSN))
                result.append("[WPA-EAP-CCMP]");
            else if (config.allowedProtocols.get(WifiConfiguration.Protocol.WPA))
                result.append("[WPA-EAP-TKIP]");
            else
                result.append("[WPA-EAP]");
        }

        if (config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.IEEE8021X)) {
            if (config.allowedProtocols.get(WifiConfiguration.Protocol.RSN))
                result.append("[IEEE8021X-CCMP]");
            else if (config.allowedProtocols.get(WifiConfiguration.Protocol.WPA))
                result.append("[IEEE8021X-TKIP]");
            else
                result.append("[IEEE8021X]");
        }

        return result.toString();
    }

    /**
     * Method to disable a wireless network
     *
     * @param network The WifiNetwork to disable
     * @return True if the disabling is successful, otherwise returns false.
     */
    public boolean disableNetwork(WifiNetwork network) {
        // Only the entry found for this SSID and security type is disabled, so saved entries with
        // the same SSID and another type stay enabled; false when none matches.
        WifiConfiguration config = findConfiguration(network.getSSID(), network.getSecurity());
        if (config != null) {
            return wifiManager.disableNetwork(config.networkId);
        }
        return false;
    }

    /**
     * Gets a descriptive string of the Configuration without the password.
     *
     * @param config the WifiConfiguration.
     * @return descriptive string
     */
    private String describeConfiguration(WifiConfiguration config) {
        // The status index is checked against Status.strings and the raw number is printed when it
        // is out of range, so an unexpected status cannot throw here.
        return new StringBuilder().append("ID: ").append(config.networkId).append(" SSID: ")
                .append(config.SSID).append(" BSSID: ").append(config.BSSID)
                .append(" PRIO: ").append(config.priority).append(" STATUS: ")
                .append(config.status < WifiConfiguration.Status.strings.length ?
                        WifiConfiguration.Status.strings[config.status] : config.status)
                .toString();
    }

    /**
     * Gives the network's configuration a priority above the first
     * matching configured entry.
     *
     * @return false if the network could not be updated; true otherwise.
     */
    private boolean updatePriority(WifiNetwork network) {
        // Takes the first entry in the platform list with the same SSID that is not DISABLED and
        // has a non-negative priority, and uses its priority plus one; with no such entry the
        // priority is 0. Example: a matching entry at priority 5 gives 6.
        boolean result = true;
        int priority = 0;

        // With a null list nothing is updated and true is returned.
        List<WifiConfiguration> configurations = wifiManager.getConfiguredNetworks();
        if (configurations != null) {
            for (WifiConfiguration configuration : configurations) {
                if (configuration.status == WifiConfiguration.Status.DISABLED || configuration.priority < 0)
                    continue;

                if (matchesSsid(configuration, network.getSSID())) {
                    priority = configuration.priority + 1;
                    break;
                }
            }

            // The update object carries only the network id and the new priority.
            WifiConfiguration updatedConfiguration = new WifiConfiguration();
            updatedConfiguration.networkId = network.networkId;
            updatedConfiguration.priority = priority;
            // updateNetwork returns the entry's id or -1 on failure; the write-back into
            // activeConfiguration below needs connect() to have set it.
            int newNetworkId = wifiManager.updateNetwork(updatedConfiguration);

            // Keep the activeConfiguration in step with the update.
            activeConfiguration.networkId = newNetworkId;
            activeConfiguration.priority = priority;

            // On -1 the failure is logged and false returned; connect() does not check the result.
            if (newNetworkId == -1) {
                ConnectionLog.e(TAG, String.format("FAILED TO UPDATE NETWORK ID %d TO WITH PRIORITY %d", updatedConfiguration.networkId, updatedConfiguration.priority));
                result = false;
                network.networkId = updatedConfiguration.networkId;
            }
        }

        return result;
    }

    /**
     * Saves the wifi configuration
     *
     * @return true if the save was successful
     */
    private boolean persistConfiguration() {
        // Wraps WifiManager.saveConfiguration; addConfiguration, updatekey and delete(WifiNetwork)
        // check its result, while connect and saveConfiguration ignore it.
        return wifiManager.saveConfiguration();
    }

    /**
     * Deletes a configuration <p/>Returns boolean so it
     * can be called in succession or used
     * individually.</p>
     *
     * @param config
     * @return boolean if the delete was successful.
     */
    public boolean delete(WifiConfiguration config, boolean bypassGuard) {
        // Returns true only when the platform removed the entry. When a removal guard is set it is
        // asked first, with the SSID stripped of its quotes and the BSSID, and a refusal returns
        // false without calling removeNetwork; bypassGuard=true skips the guard.
        boolean deletedConfig = true;
        boolean result = false;
        if (removalGuard != null && !bypassGuard) {
            String ssid = config.SSID;
            String bssid = config.BSSID;
            deletedConfig = removalGuard.canRemoveNetworkConfig(WifiNetwork.stripSsidQuotes(ssid), bssid);
        }
        if (deletedConfig)
            try {
                // A NullPointerException from removeNetwork is logged and reported as false.
                deletedConfig = wifiManager.removeNetwork(config.networkId);
            } catch (NullPointerException ex) {
                ConnectionLog.e(TAG, "Exception : " + ex.getMessage());
                return result;
            }
        result = deletedConfig;
        return result;
    } // delete

    /**
     * Deletes any existing configurations for WiFiNetwork specified, then adds,
     * enables and immediately persists a configuration built from the passed-in credentials.
     *
     * @param network        the WifiNetwork to publish to.
     * @param credentials the Credentials for connecting to the network.
     * @return true if successful.
     */
    public boolean saveConfiguration(WifiNetwork network, Credentials credentials)
    {
        // Returns true when a key is missing: the listener is asked for the key but nothing is
        // added or enabled.
        boolean result = true;

        // Look for a configuration for this SSID and security. It is ok to not find any,
        // in which case we force a save.
        WifiConfiguration config = findConfiguration(network.getSSID(), network.getSecurity());
        // Existing entries are removed by SSID alone through delete(WifiNetwork), so entries with
        // other security types go as well; the outcome of the removal is not checked.
        if (config != null) {
            ConnectionLog.v(TAG, "saveConfiguration. Found configured network " + describeConfiguration(config));
            if(delete(network, false)) {
            }
        }

        if (!isPskAvailable(network)) {
            notifyLinkListener(new WifiKeyRequiredEvent(network));
        } else {
            // Flags 0 adds only; the enable and the save follow below.
            config = addConfiguration(network, 0, credentials);
            if (config == null) {
                ConnectionLog.e(TAG, "saveConfiguration. Config is still null, even after attempting to add configuration.");
                result = false;
            } else {
                // Passes disableOthers=false, so unlike connect() other networks are left enabled.
                if (!enableNetwork(network, false)) {
                    ConnectionLog.e(TAG, "saveConfiguration. Could not enable network ID ", network.networkId);
                    result = false;
                }
                else
                    persistConfiguration();  // immediately persist configuration to disk
            }
        }

        return result;
    }


    /**
     * Updates the key of the network's configuration,
     * adding a configuration if none exists.
     *
     * @return true if successful
     */
    public boolean updatekey(WifiNetwork network) {
        // Adds the entry with flag 1 (enable, no persist) when none exists; otherwise the found
        // entry's key is rewritten in place and pushed with updateNetwork. Either way the result
        // is true only if the later save succeeds.
        boolean result = false;
        WifiConfiguration config = findConfiguration(network.getSSID(), network.getSecurity());
        if (config == null) {
            config = addConfiguration(network, 1, null);
            if (config == null) {
                ConnectionLog.e(TAG, "Could not save configuration, call to addConfiguration failed.");
                return result;
            }
        } else {
            network.updateWifiKey(context, config);
            if (wifiManager.updateNetwork(config) != -1) {
            } else {
                ConnectionLog.e(TAG, "Could not update configuration, call to WifiManager failed.");
                return result;
            }
        }

        if (!persistConfiguration()) {
            ConnectionLog.e(TAG, "Could not save configuration, call to WifiManager failed.");
        } else {
            // The id is set to -2 and then replaced with the id of the entry found after saving,
            // so it stays -2 when that lookup finds nothing.
            network.setNetworkId(-2);
            config = findConfiguration(network.getSSID(), network.getSecurity());
            if (config != null)
                network.setNetworkId(config.networkId);
            result = true;
        }
        return result;
    }


    /**
     * Delete any configured network entries for the provided network.
     *
     * @param network the network to remove
     * @return true if the entries were removed and the configuration saved
     */
    public boolean delete(WifiNetwork network, boolean bypassGuard) {
        // Removes every saved entry whose SSID matches, whatever its security, then saves once.
        // deleted holds the outcome for the last matching entry only and stays true when none
        // match, in which case the result depends on the save alone.
        boolean result = false;
        List<WifiConfiguration> configs = getConfiguredAccessPt();
        boolean deleted = true;
        for (WifiConfiguration config : configs) {
            if (matchesSsid(config, network.getSSID())) {
                ConnectionLog.i(TAG, "Found configured accessPt - " + config.SSID);
                deleted = delete(config, bypassGuard);
                if (deleted) {
                    ConnectionLog.i(TAG, String.format("Removed network ID %d %s", config.networkId, config.SSID));
                } else {
                    ConnectionLog.e(TAG, String.format("FAILED TO REMOVE NETWORK ID %d %s", config.networkId, config.SSID));
                }
            }
        }
        boolean saved = persistConfiguration(); // immediately persist configuration to disk
        ConnectionLog.i(TAG, "Removed Config = " + deleted + " ,Saved Config = "+saved);

        if (deleted && saved)
            result = true;

        return result;
    }

    /**
     * Disconnect from the current network.
     *
     * @return true if connection was successfully disconnected.
     */
    public boolean disconnect() {
        // Holds the manager's monitor while the platform disconnects; no other method of the class
        // takes it.
        synchronized (this) {
            return wifiManager.disconnect();
        }
    }
    /**
     * Reset the current link state.
     */
    private void resetLinkState() {
        // Only linkState is reset; connectInProgress, linkConnected and the timeout are left as
        // they are.
        linkState = LinkState.LINK_IDLE;
    }



    /**
     * Remove the configuration of the active network.
     *
     * @return boolean if the removal was successful
     */
    public boolean removeActiveNetworkConfig() {
        boolean result = false;

        // getConfigurationById returns null for an unsaved id or -1, which makes
        // removeConfiguration return false; exceptions from the platform calls are logged and also
        // give false.
        WifiInfo info = wifiManager.getConnectionInfo();
        if (info != null) {
            try {
                result = removeConfiguration(getConfigurationById(info.getNetworkId()));
            } catch (Exception exception) {
                ConnectionLog.e(TAG, exception.getMessage());
                if (!(info instanceof WifiInfo) && info != null)
                    ConnectionLog.e(TAG, info.toString());
                else if (info == null) {
                    ConnectionLog.e(TAG, "info Object is null");
                }
                return result;
            }

        } else
            ConnectionLog.i(TAG, "disconnect: getConnectionInfo() returned null");

        return result;
    }

    /**
     * Removes the configuration for the given network, if present.
     *
     * @param network the network to remove
     * @return true if the configuration was removed and saved
     */
    public boolean removeNetworkConfig(WifiNetwork network) {
        // Matches on SSID and security type, unlike delete(WifiNetwork), so only the one entry
        // findConfiguration returns is removed.
        boolean result = false;

        WifiConfiguration config = findConfiguration(network.getSSID(), network.getSecurity());
        if (config != null) {
            result = removeConfiguration(config);
        } else {
            ConnectionLog.i(TAG, "no saved configuration found for ssid", network.ssid);
        }

        return result;
    }

    /**
     * Removes passed WifiConfiguration and saves the configuration.
     *
     * @param config the config to remove.
     * @return true if the configuration was successfully removed.
     */
    private boolean removeConfiguration(WifiConfiguration config) {
        boolean removeResult = false;
        boolean saveResult = false;
        if (config != null) {
            ConnectionLog.i(TAG, String.format("removeNetworkConfig WiFiNetwork %s (%d)", config.SSID, config.networkId));
            // Goes through the removal guard, so a guarded entry stays and false is returned,
            // while the save below still runs.
            removeResult = delete(config, false);

            ConnectionLog.i(TAG, String.format("removeNetworkConfig WiFiNetwork: removeNetwork returned %b %s (%d)", removeResult, config.SSID, config.networkId));

            saveResult = wifiManager.saveConfiguration();

            ConnectionLog.i(TAG, String.format("disconnect WiFiNetwork: saveConfiguration returned %b", saveResult));
        }

        // True only when both the removal and the save succeeded; a null config gives false
        // without touching the platform.
        return removeResult && saveResult;
    }

    /**
     * Gets the current connection info.
     * I.e SSID, BSSID and MAC address.
     *
     * @return An object containing the information listed above.
     */
    public WifiInfo getConnectionInfo() {
        return wifiManager.getConnectionInfo();
    }

    /**
     * Dumps the Wi-Fi, link and supplicant states and the current connection info.
     *
     * @return String
     */
    @Override
    public String toString() {
        // Builds a debug dump of the radio, link and supplicant states; when connection info is
        // missing, only its part is left empty.
        String dumpInfo = "";
        WifiInfo info = wifiManager.getConnectionInfo();
        if (info == null) {
            ConnectionLog.e(TAG, "getConnectionInfo() is null!");
        } else
            dumpInfo = info.toString();
        return "### WiFiManager\n" +
                "wifiState=" + getHumanReadableWifiState(wifiState) + "\n" +
                "detailedState=" + linkState.toString() + "\n" +
                "supState=" + supplicantState.toString() + "\n" +
                dumpInfo + "\n";
    }

    /**
     * Gets the human readable representation of the defining string
     * constant for the given wifi state integer constant
     *
     * @param wifiState the Wi-Fi state to convert
     * @return String
     */
    public static String getHumanReadableWifiState(int wifiState) {
        // Maps the five WifiManager state constants to their names; any other value gives the
        // fallback text.
        String stateString = null;
        switch (wifiState) {
            case WifiManager.WIFI_STATE_DISABLED:
                stateString = "WIFI_STATE_DISABLED";
                break;
            case WifiManager.WIFI_STATE_DISABLING:
                stateString = "WIFI_STATE_DISABLING";
                break;
            case WifiManager.WIFI_STATE_ENABLED:
                stateString = "WIFI_STATE_ENABLED";
                break;
            case WifiManager.WIFI_STATE_ENABLING:
                stateString = "WIFI_STATE_ENABLING";
                break;
            case WifiManager.WIFI_STATE_UNKNOWN:
                stateString = "WIFI_STATE_UNKNOWN";
                break;
            default:
                stateString = "Some other state!";
                break;
        }
        return stateString;
    }


    /**
     * Must run once after construction: it creates both Wi-Fi locks and subscribes the three
     * listeners, and without it no state events reach this manager.
     */
    public void initialize() {
        ConnectionLog.i(TAG, "initialize");
        fullWifiLock = new WifiLockManager(WifiManager.WIFI_MODE_FULL);
        scanOnlyWifiLock = new WifiLockManager(WifiManager.WIFI_MODE_SCAN_ONLY);
        eventBus.subscribe(OMWiFiStateChangeEvent.class, wifiStateListener);
        eventBus.subscribe(OMWiFiNetworkChangedEvent.class, networkChangeListener);
        eventBus.subscribe(OMWiFiSupplicantStateEvent.class, supplicantStateListener);

    }

    /**
     * Example: an 802.1x record on API 21 or later gives true; a network without a record, or any
     * network below API 21, gives false.
     */
    public boolean isLollipopAnd8021x(WifiNetwork network) {
        boolean is8011x = (network.networkRecord != null && network.networkRecord.is8021X());
        boolean isCurrentPlatformLollipop= DeviceInfo.getAndroidSdkVersion() >= Build.VERSION_CODES.LOLLIPOP;
        return is8011x && isCurrentPlatformLollipop;
    }

    /**
     * Returns the configuration's text for logging, with 802.1x secrets masked. When display is
     * true the password is left visible, and a null config or network gives a fixed message.
     */
    private String configToString(WifiConfiguration config, WifiNetwork accessPt, Credentials credentials, boolean display) {
        String str = null;
        StringBuilder stars = new StringBuilder();

        if (config != null && accessPt != null) {
            str = config.toString();
            // Records that are not 802.1x return the platform text unchanged; a network with no
            // record takes the masking path.
            if (accessPt.networkRecord != null && !accessPt.networkRecord.is8021X()) {
                ConnectionLog.i(TAG, "wifiConfigToString(): Not an 802.1x network. Returning WifiConfiguration.toString() AS IS");
            } else {
                String password = "";
                String identity = "";
                if (credentials != null)
                    password = credentials.getPassword();
                if (password == null)
                    password = "";
                // One star per password character, so an 8-character password becomes 8 stars;
                // every occurrence of the password is replaced unless display is true.
                for (int i = 0; i < password.length(); i++) {
                    stars.append('*');
                }
                try {
                    if (!display && password.length() > 0) {
                        ConnectionLog.i(TAG, "wifiConfigToString(): Modifying WifiConfiguration.toString() for 802.1x");
                        str = str.replace(password, stars.toString());
                    }

                    // The username is replaced by the form AppUtil produces from it, whatever
                    // display is.
                    if (credentials != null && !StringUtil2.isNullOrEmpty(credentials.getUsername())) {
                        String uname = AppUtil.addEncDelimiter(AppUtil.getLogFilteredString(credentials.getUsername(), 2));
                        str = str.replace(credentials.getUsername(), uname);
                    }

                    // Only in production builds and on API 18 or later, where enterpriseConfig
                    // exists, the anonymous identity is replaced by five stars.
                    if(context.getResources().getBoolean(AppResources.bool.production_build)){
                        if (android.os.Build.VERSION.SDK_INT >= 18) {
                            identity = config.enterpriseConfig.getAnonymousIdentity();
                            if (!StringUtil2.isNullOrEmpty(identity)){
                                str = str.replace(identity, "*****");
                            }
                        }
                    }
                } catch (Exception ex) {
                    // An exception is logged and the text is returned masked up to the step that
                    // failed.
                    ConnectionLog.e(TAG, ex.getMessage());

                }
            }
        } else
            str = "config or accessPt is null";
        return str;
    }

    /**
     * Returns false only when the network is non-null, has no saved entry for its SSID and
     * security, requires a PSK and has none defined; a null network or any saved entry counts as
     * available.
     */
    public boolean isPskAvailable(WifiNetwork accessPt) {
        if (accessPt != null) {

            WifiConfiguration config = findConfiguration(accessPt.getSSID(), accessPt.getSecurity());
            if (config == null) {
                if (accessPt.requiresPsk() && !accessPt.pskDefined()) {

                    ConnectionLog.i(TAG, accessPt.ssid, "requires preshared key");
                    return false;
                }

            } else {
                ConnectionLog.i(TAG, "Found configured network ", describeConfiguration(config));
            }
        }

        return true;
    }


    private boolean matchesSsid(WifiConfiguration config, String ssid) {
        // ssid is wrapped in double quotes, the form WifiConfiguration uses for text SSIDs, so
        // MyNet matches a saved SSID of "MyNet"; a null config or SSID gives false.
        boolean result = false;
        if (config == null || config.SSID == null) {
            ConnectionLog.e(TAG, "config/ssid is null");
        } else
            result = config.SSID.equals("\""+ssid+"\"");
        return result;
    }


    public DhcpInfo getDhcpInfo() {
        return wifiManager.getDhcpInfo();
    }



    /**
     * True when this manager saw LINK_CONNECTED since the last drop, or when WifiUtil reports a
     * connection.
     */
    public boolean isAssociated() {
        return linkConnected || WifiUtil.getsInstance(context).isConnected();
    }


    /**
     * False whenever Wi-Fi is disabled; otherwise true when the Wi-Fi network is connected or
     * connecting, or when connect() ran less than 10000 ms ago.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public boolean isConnectedOrConnecting() {
        boolean isConnected = false;
        if(wifiManager.isWifiEnabled()) {
            NetworkInfo networkInfo = null;
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager != null) {
                // On M and later the first network of Wi-Fi type among all networks is used; below
                // M the per-type lookup is used.
                if(DeviceInfo.getAndroidSdkVersion() >= Build.VERSION_CODES.M  )
                {
                    Network networks [];
                    networks = connectivityManager.getAllNetworks();
                    for(Network net : networks){
                        NetworkInfo info = connectivityManager.getNetworkInfo(net);
                        if(info != null && info.getType() == ConnectivityManager.TYPE_WIFI){
                            networkInfo = info;
                            break;
                        }
                    }
                }
                else {
                    networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                }
                if (networkInfo != null) {
                    isConnected = networkInfo.isConnectedOrConnecting();
                }
            }
            // Example: a connect() 4000 ms ago returns true even with no Wi-Fi network; after
            // 10000 ms only the real state counts.
            long sinceLastConnectAttempt = System.currentTimeMillis() - lastConnectAttemptTime;
            return isConnected || sinceLastConnectAttempt < 10000L;
        }
        return false;
    }

    /**
     * This method maintains state of multiple connections or previous connections and updates to last
     * connected if there are any changes. Also manages necessary logs that are required for debug.
     *
     * @param bssid the current connected BSSID
     */
    private void updateConnectionInfo(String bssid, NetworkInfo networkInfo) {
        // Reads the platform connection info and updates currentNetwork from it. A change of SSID
        // starts tracking a new network with its own events and timeout, while the same SSID only
        // refreshes BSSID, signal and the access point list.
        String prevSSID = "";
        WifiInfo info = wifiManager.getConnectionInfo();
        if (info == null) {
            ConnectionLog.e(TAG, "getConnectionInfo() is null!");
        } else {
            // This local String shares its name with the WifiInfo type inside this block.
            String WifiInfo = info.toString();

            if (info.getMacAddress() != null) {
                   ConnectionLog.i(TAG, "Current Connection Info: ", AppUtil.obfuscateParam(WifiInfo, info.getMacAddress().toString(), 1, true));
            } else {
                ConnectionLog.i(TAG, "Current Connection Info: ", WifiInfo);
            }

            //Detect if network Id is present
            if (info.getNetworkId() != -1) {

                String ssid = StringUtil2.null2Empty(info.getSSID());
                String modifiedbssid = StringUtil2.null2Empty(info.getBSSID());

                // When the platform hides the SSID and the supplicant has completed, the extra
                // info of networkInfo and the passed bssid are used instead; calls from
                // onSupplicantStateChanged pass null networkInfo and skip this.
                if ((ssid.equals("<unknown ssid>")) || (ssid.isEmpty())) {
                    ConnectionLog.i(TAG, "SSID is <unknown ssid> or empty.");
                    if (info.getSupplicantState() == SupplicantState.COMPLETED) {
                        if (networkInfo != null) {
                            ConnectionLog.i(TAG, "current ssid:", networkInfo.getExtraInfo());
                            ssid = StringUtil2.null2Empty(networkInfo.getExtraInfo());
                            modifiedbssid = StringUtil2.null2Empty(bssid);
                        }
                    }
                }

                int currentRSSI = info.getRssi();
                // strip the quotes from the SSID on API level 17 and above
                if (DeviceInfo.getAndroidSdkVersion() >= 17) {
                    // WifiInfo SSIDs are quoted from API 17 on; stripping them makes them
                    // comparable with currentNetwork.ssid.
                    ssid = WifiNetwork.stripSsidQuotes(ssid);
                }
                if (ssid != null && ssid.length() > 0 && !ssid.equals("<unknown ssid>")) {
                    //detect if the currently connecting network is different than
                    // the tracked network and update with new network
                    if (!ssid.equals(currentNetwork.ssid)) {
                        // A different SSID means the device moved to another network, whether or
                        // not connect() asked for it. The old network is reported disconnected if
                        // one was tracked, and a new WifiNetwork is built from the capabilities
                        // and security of the current saved entry.
                        prevSSID = currentNetwork.ssid;
                        ConnectionLog.i(TAG, "connecting ssid changed,", "Previous:", prevSSID, "Current:", ssid);

                        if (!isEmptySsid(currentNetwork.ssid))
                        {
                            notifyLinkListener(new LinkDisconnectedEvent(currentNetwork.clone()));
                            connectInProgress = false;
                            currentNetwork.clear();
                        }
                        currentNetwork = new WifiNetwork(ssid, "", getCurrentCapabilities(), 0, 0.0,getCurrentSecurityType());
                        currentNetwork.setBssid(modifiedbssid);
                        currentNetwork.setSignal(currentRSSI);
                        resetLinkState();
                        // A new timeout and a LinkConnectingEvent follow, so a network joined by
                        // the system is tracked like one started by connect().
                        startTimeout(currentNetwork);
                        notifyLinkListener(new LinkConnectingEvent(currentNetwork.clone()));
                        connectInProgress = true;
                    } else {
                        // Same network: an empty or all-zero BSSID leaves the stored BSSID
                        // unchanged, but the signal is always refreshed.
                        if (modifiedbssid != null && modifiedbssid.length() > 0 && !modifiedbssid.equals("00:00:00:00:00:00")) {
                            currentNetwork.setBssid(modifiedbssid);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                // From Lollipop on, an access point is added only when the
                                // frequency is positive and the RSSI is above -127.
                                if (info.getFrequency() > 0 && info.getRssi() > -127)
                                    currentNetwork.addHopOnAccessPoint(modifiedbssid, info.getRssi(), info.getFrequency());
                            }
                        }
                        currentNetwork.setSignal(currentRSSI);
                    }
                }
            }
        }
    }

    /**
     * timeout handler to notify link listener of timeouts
     *
     */
    private class WifiTimeoutHandler extends Handler {
        /**
         * On MSG_TIMEOUT, linkState decides whether an IP failure or an association failure is
         * reported; obtainIpTimedOut then keeps onNetworkStateChanged from reporting a second IP
         * failure on the following drop.
         */
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_TIMEOUT:

                    if (linkState == LinkState.LINK_OBTAINING_IPADDR) {
                        ConnectionLog.e(TAG, "timeout, failed to obtain ip!");
                        // obtain ip timeout
                        notifyLinkListener(new LinkIPFailedEvent(currentNetwork.clone()));
                    } else {
                        // assume associate timeout
                        ConnectionLog.e(TAG, "timeout, failed to associate!");
                        notifyLinkListener(new LinkAssociationFailedEvent(currentNetwork.clone()));
                    }
                    obtainIpTimedOut = true;
                    break;

            }
        }
    }

    /**
     * Forwards the current and previous radio states from non-null bus events to
     * onWifiStateChanged.
     */
    private class WifiStateChangeListener extends EventSubscriber<OMWiFiStateChangeEvent> {
        @Override
        public void onEvent(OMWiFiStateChangeEvent e) {
            if (e != null) {
                int previousWiFiState = e.getPreviousWiFiState();
                int currentWiFiState = e.getCurrentWiFiState();
                onWifiStateChanged(currentWiFiState, previousWiFiState);
            }
        }

    }

    /**
     * On DISABLED, reports a disconnect for the tracked network and clears connectInProgress,
     * leaving currentNetwork and linkConnected as they are.
     */
    private void onWifiStateChanged(int wifiState, int previousWifiState) {
        ConnectionLog.i(TAG, "Received Wi-Fi status changed from " + getHumanReadableWifiState(previousWifiState) + " to " + getHumanReadableWifiState(wifiState));
        if (wifiState == WifiManager.WIFI_STATE_DISABLED) {
            //notify listener of disconnection
            ConnectionLog.i(TAG, "WIFI disabled - sending LinkDisconnected");


            // Skipped for the first report after construction, while the stored state is still
            // UNKNOWN.
            if(this.wifiState != WifiManager.WIFI_STATE_UNKNOWN ){
                LinkDisconnectedEvent disEvent = new LinkDisconnectedEvent(currentNetwork.clone());
                connectInProgress = false;
                this.notifyLinkListener(disEvent);

            }
            ConnectionLog.i(TAG, "WIFI disabled");
            // Whenever Wi-Fi goes disabled, the notification with id 0 is cancelled.
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(0);

        }
        // Stored for every report, so only the first DISABLED after construction passes without an
        // event.
        this.wifiState = wifiState;

    }

    /**
     * Delegates to WifiManager's static helper, which maps an RSSI onto levels 0 to numberOfLevels
     * minus one.
     */
    public int calculateSignalLevel(int signalStrength, int numberOfLevels){
        return WifiManager.calculateSignalLevel(signalStrength, numberOfLevels);
    }

    /**
     * Runs WifiManager.enableNetwork on a new thread so the caller does not wait for it; 3000 ms
     * later a Handler on the calling thread interrupts that thread if it is still alive. The
     * outcome is only logged, and the calling thread needs a Looper for the Handler.
     */
    private void enableNetworkAsync(final int networkId, final boolean disableOthers) {
        try {
            final Runnable enableNetRunnable = new Runnable() {

                @Override
                public void run() {
                    try {
                        ConnectionLog.i(TAG, "Calling enableNetwork");
                        wifiManager.enableNetwork(networkId, disableOthers);
                        ConnectionLog.i(TAG, "Network is enabled successfully!");
                    } catch (Exception ex) {
                        ConnectionLog.e(TAG, ex.getMessage());
                    }
                }

            };

            final Thread enableNetThread = new Thread(enableNetRunnable);
            enableNetThread.start();

            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    try {
                        if (enableNetThread.isAlive()) {
                            ConnectionLog.i(TAG, "Killing enableNetwork thread!");
                            enableNetThread.interrupt();
                        }
                    } catch (Exception ex) {
                        ConnectionLog.e(TAG, ex.getMessage());
                    }
                }
            }, 3000);
        }
        catch(Exception e)
        {
            ConnectionLog.e(TAG, e.getMessage());

        }
    }
    /**
     * Inner class bound to the outer manager's WifiManager; each instance owns one lock of the
     * given mode, created in its constructor.
     */
    public class WifiLockManager{
        private WifiManager.WifiLock wifiLock;
        private final String tag = "OM.WifiLockManager";

        public WifiLockManager(int wifiLockMode){
            wifiLock = wifiManager.createWifiLock(wifiLockMode, tag);
        }

        /**
         * Acquires only when the lock is not held, so repeated calls do not stack holds; returns
         * whether it is held afterwards, and false when wifiLock is null.
         */
        public boolean acquire(){
            boolean isLockHeld = false;
            if(wifiLock != null){
                ConnectionLog.i(tag, "Lock :" + wifiLock.toString());
                if(!wifiLock.isHeld()) {
                    ConnectionLog.i(tag, "Acquiring lock");
                    wifiLock.acquire();
                }
                isLockHeld = wifiLock.isHeld();
            }

            ConnectionLog.i(tag, "Lock Acquired? " + isLockHeld);
            return isLockHeld;
        }

        /**
         * Releases only when held and returns true once the lock is no longer held; false when
         * wifiLock is null.
         */
        public boolean release(){
            boolean isLockReleased = false;
            if(wifiLock != null){
                ConnectionLog.i(tag, "Lock :" + wifiLock.toString());
                if(wifiLock.isHeld()) {
                    ConnectionLog.i(tag, "Releasing lock");
                    wifiLock.release();
                }
                isLockReleased = !wifiLock.isHeld();
            }

            ConnectionLog.i(tag, "Lock Released? " + isLockReleased);
            return isLockReleased;
        }
    }

    /**
     * Forwards the detailed state, BSSID and NetworkInfo of non-null bus events to
     * onNetworkStateChanged.
     */
    private class NetworkChangeListener extends EventSubscriber<OMWiFiNetworkChangedEvent> {
        @Override
        public void onEvent(OMWiFiNetworkChangedEvent e) {
            if (e != null) {
                LinkState detailedState = e.getDetailedState();
                String bssid = e.getBssid();
                NetworkInfo networkInfo = e.getNetworkInfo();
                onNetworkStateChanged(detailedState, bssid,networkInfo);
            }
        }
    }


    /**
     * Handles one supplicant event: refreshes connection info, maps the state to a listener event
     * and records it. e must be non-null, which SupplicantStateListener checks.
     */
    public void onSupplicantStateChanged(OMWiFiSupplicantStateEvent e) {
        int suppError = e.getErrorCode();
        SupplicantState2 sState = e.getSupplicantState();

        ConnectionLog.i(TAG, "onSupplicantStateChanged:", "SupplicantState:", sState.toString(), "EXTRA_SUPPLICANT_ERROR=", suppError);

        // Only update if supplicant will NOT be disconnecting.
        if (!isSupplicantIdle(sState)) {
            // Refreshed only for active states, with an empty BSSID and no NetworkInfo.
            updateConnectionInfo("", (NetworkInfo)null);
        }
        // ASSOCIATING announces connecting only while an SSID is tracked, AUTHENTICATING always
        // announces, and DISCONNECTED goes to handleSupplicantDisconnect; other states only update
        // the stored state.
        switch (sState) {
            case ASSOCIATING:
                if(!StringUtil2.isNullOrEmpty(currentNetwork.ssid))
                {
                    notifyLinkListener(new LinkConnectingEvent(currentNetwork.clone()));
                    connectInProgress = true;
                }
                break;
            case AUTHENTICATING:
                notifyLinkListener(new LinkAuthenticatingEvent(currentNetwork.clone()));
                connectInProgress = true;
                break;
            case DISCONNECTED:
                handleSupplicantDisconnect(suppError);
                break;
        }

        // Updated last so that handleSupplicantDisconnect, called above, read the previous state.
        supplicantState = sState;
    }

    /**
     * Forwards non-null supplicant events from the bus to onSupplicantStateChanged.
     */
    private class SupplicantStateListener extends EventSubscriber<OMWiFiSupplicantStateEvent> {
        @Override
        public void onEvent(OMWiFiSupplicantStateEvent e) {
            if (e != null) {
                onSupplicantStateChanged(e);
            }
        }
    }
}
