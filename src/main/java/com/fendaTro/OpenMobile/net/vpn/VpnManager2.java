/*
 * Keeps an OpenVPN tunnel in step with the device's connectivity and the user's VPN preferences,
 * and reports each VPN session to the SmartConnect SDK. initialize stores the application context,
 * builds the session info, subscribes three event listeners, obtains the reporting hook and the
 * VpnApi, then launches the VPN if the current network qualifies. Connectivity events launch the
 * VPN on a qualifying Wi-Fi network and tear it down on other networks or when the connection
 * drops. Mode events retry a launch, and status events time the session and report its start,
 * failure or end. The context, session info and reporting hook are static, and initialize must run
 * before the other calls because canLaunchVpn and the listeners read the stored context.
 */
package com.fendaTro.OpenMobile.net.vpn;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.Build;
import android.os.SystemClock;

import com.fendatro.smartconnect.SmartConnectSdk;
import com.fendatro.smartconnect.SmcException;
import com.fendatro.smartconnect.vpn.events.VpnSessionInfo;
import com.fendatro.smartconnect.vpn.events.VpnSessionListener;
import com.lycadigital.lycawifi.R;
import com.sollevel.activation.ConnectionState;
import com.sollevel.activation.VpnProtocol;
import com.sollevel.bus.EventCenter;
import com.sollevel.config.UserPreferences;
import com.sollevel.conn.wlan.WifiNetwork;
import com.sollevel.events.OMConnectivityEvent;
import com.sollevel.subscriber.EventSubscriber;
import com.sollevel.network.NetworkService;
import com.sollevel.util.OmLogger;
import com.sollevel.util.StringUtil2;

import java.util.concurrent.TimeUnit;

/**
 * Manager for vpn.
 * 
 */
@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class VpnManager2
{
    private static String TAG = "OM.VpnManager";

    /**
     * Used as the VPN type when initialize builds sessionInfo.
     */
    private static String vpnType = "openvpn";
    private static String vendorName = "iPass";

    /**
     * Created lazily by getInstance and never cleared.
     */
    private static VpnManager2 vpnManagerInstance = null;
    /**
     * Null until initialize runs; canLaunchVpn, allowAppToLaunchVpn and the listeners all look up
     * preferences or the network service through it.
     */
    private static Context appContext;

    /**
     * Stays null if the SDK was not initialized, and every report call checks for null first, so
     * reporting is then skipped.
     */
    private static VpnSessionListener smcReporting = null;
    /**
     * Built in initialize from the saved VPN host and the app name, and passed to every
     * session-start report.
     */
    private static VpnSessionInfo sessionInfo = null;

    /**
     * Set when launchVpn starts a launch thread and cleared by disconnectVpn; launchVpn returns
     * it.
     */
    private boolean vpnLaunching = false;

    private static VpnLogger helper = new VpnLogger();

    /**
     * Type of the last network seen in an ONLINE event; the status listener uses the value
     * "mobile" to drop a tunnel that comes up after a switch to cellular.
     */
    private String lastNetworkType;

    /**
     * elapsedRealtime at the last CONNECTED status, so it is unaffected by wall-clock changes; for
     * example CONNECTED at 120000 ms and DISCONNECTED at 185500 ms gives 65500 ms, which toSeconds
     * truncates to a 65-second report.
     */
    private long connectedSinceMs;

    /**
     * The listener objects are created once per instance so unregisterListeners can unsubscribe
     * the same objects that were subscribed.
     */
    private ConnectivityListener connectivityListener = new ConnectivityListener();
    private VpnModeListener modeListener = new VpnModeListener();
    private VpnStatusListener statusListener = new VpnStatusListener();

    /**
     * Stops registerListeners from subscribing the listeners a second time.
     */
    private boolean listenersRegistered;
    /**
     * Null before initialize and after uninitialize; the status queries then return false or null
     * instead of failing.
     */
    private VpnApi vpnApi;

    // prevent class from instantiation
    private VpnManager2()
    {
    }

    private class ConnectivityListener extends EventSubscriber<OMConnectivityEvent>
    {
        @Override
        public void onEvent(OMConnectivityEvent e)
        {
            if (e != null)
            {
                handleConnectivityEvent(e);
            }
        }
    }

    /**
     * An ONLINE event on Wi-Fi launches the VPN when canLaunchVpn allows it; an ONLINE event on
     * any other type, or a DISCONNECTED event, tears down a connected or connecting VPN. Other
     * states change nothing.
     */
    private void handleConnectivityEvent(OMConnectivityEvent e)
    {
        if (e != null)
        {
            ConnectionState newState = e.getConnectionState();
            String ntype = e.getNetworkType();
            WifiNetwork connectedNetwork = NetworkService.getInstance(appContext).getActiveNetwork();

            switch (newState)
            {
                case ONLINE:
                    // Network types are matched as exact, case-sensitive strings.
                    if (ntype.equals("wifi"))
                    {
                        if (canLaunchVpn(connectedNetwork))
                        {
                            OmLogger.debug(TAG, new Object[] { "received online, launching VPN" });
                            launchVpn();
                        }
                    }
                    else
                    {
                        if (isVpnConnected() || isVpnConnecting())
                        {
                            OmLogger.info(TAG, new Object[] { "disconnecting the VPN" });
                            disconnectVpn();
                        }
                    }
                    // Recorded only for ONLINE events, so a DISCONNECTED event keeps the previous
                    // type.
                    lastNetworkType = ntype;
                    break;
                case DISCONNECTED:
                    if (isVpnConnected() || isVpnConnecting())
                    {
                        OmLogger.info(TAG, new Object[] { "disconnecting the VPN" });
                        disconnectVpn();
                    }
                    break;
                default:
                    break;
            }
        }
        OmLogger.info(TAG, new Object[] { "network status:", e.getConnectionState(), ", network type:", e.getNetworkType() });
    }

    /**
     * Every mode event re-runs the launch check; this listener never disconnects, since
     * canLaunchVpn simply returns false when the mode is not 1.
     */
    private class VpnModeListener extends EventSubscriber<OMVpnModeEvent>
    {
        @Override
        public void onEvent(OMVpnModeEvent e)
        {
            if (e != null)
            {
                OmLogger.info(TAG, new Object[] { "received vpn mode event:", e.getVpnMode() });
                WifiNetwork connectedNetwork = NetworkService.getInstance(appContext).getActiveNetwork();
                if (canLaunchVpn(connectedNetwork))
                {
                    launchVpn();
                }
            }
        }
    }

    /**
     * Returns true only when the user's consent is saved, a network is active, VPN is enabled, the
     * network supports authentication and the mode is 1; for example enabled and authenticating
     * with mode 0 gives false.
     */
    private boolean canLaunchVpn(WifiNetwork net)
    {
        UserPreferences pref = UserPreferences.getInstance(appContext);
        boolean allowVpn = false;

        if (!pref.allowAppToLaunchVpn())
        {
            OmLogger.error(TAG, "require consent from user");
        }
        else
        {
            if (net != null)
            {
                int vpnMode = pref.getVpnMode();
                boolean vpnEnabled = pref.isVpnEnabled();
                boolean authReq = net.supportsAuthentication();

                allowVpn = vpnEnabled && authReq && (vpnMode == 1);

                OmLogger.debug(TAG, new Object[] { "allowVpn returns:", allowVpn });
            }
        }

        return allowVpn;
    }

    /**
     * Saves consent only when it is not already stored, using the context stored by initialize.
     */
    public static void allowAppToLaunchVpn()
    {
        UserPreferences pref = UserPreferences.getInstance(appContext);
        if (!pref.allowAppToLaunchVpn())
        {
            pref.saveAllowAppToLaunchVpn(true);
        }
    }

    /**
     * Safe to call twice; it subscribes only once and always returns true.
     */
    private boolean registerListeners()
    {
        OmLogger.info(TAG, new Object[] { "register listeners" });
        if (listenersRegistered)
        {
            OmLogger.debug(TAG, new Object[] { "already registered" });
            return listenersRegistered;
        }
        EventCenter eventCenter = EventCenter.getInstance();
        eventCenter.subscribe(OMConnectivityEvent.class, connectivityListener);
        eventCenter.subscribe(OMVpnModeEvent.class, modeListener);
        eventCenter.subscribe(OMVpnStatusEvent.class, statusListener);

        listenersRegistered = true;
        return listenersRegistered;
    }

    private void unregisterListeners()
    {
        OmLogger.info(TAG, new Object[] { "unregister listeners" });

        EventCenter eventCenter = EventCenter.getInstance();
        eventCenter.unsubscribe(connectivityListener);
        eventCenter.unsubscribe(modeListener);
        eventCenter.unsubscribe(statusListener);

        // Clearing the flag lets a later initialize subscribe again.
        listenersRegistered = false;
    }

    private class VpnStatusListener extends EventSubscriber<OMVpnStatusEvent>
    {
        @Override
        public void onEvent(OMVpnStatusEvent e)
        {
            if (e != null)
            {
                String status = e.getDetailStatus();
                OmLogger.info(TAG, new Object[] { "VPN status ", status });

                if (status != null)
                {
                    if (status.equals("CONNECTED"))
                    {
                        // the VPN is not kept up while the last network is mobile
                        connectedSinceMs = SystemClock.elapsedRealtime();
                        // Whichever branch runs, the start time above has already been stored.
                        if (!StringUtil2.isNullOrEmpty(lastNetworkType) && lastNetworkType.equals("mobile"))
                        {
                            disconnectVpn();
                        }
                        else if (smcReporting != null)
                        {
                            smcReporting.reportVPNSessionStart(sessionInfo, true, null);
                        }
                    }
                    else if (status.equals("DISCONNECTED") || status.equals("EXITING"))
                    {
                        // DISCONNECTED and EXITING both end the session, and its length is
                        // measured from connectedSinceMs.
                        long elapsedTimeSec = TimeUnit.MILLISECONDS.toSeconds(SystemClock.elapsedRealtime() - connectedSinceMs);
                        if (smcReporting != null)
                        {
                            smcReporting.reportVPNSessionEnd(elapsedTimeSec, 0.0, 0.0);
                        }
                    }
                    else if (status.equals("NOPROCESS") || status.equals("NONETWORK"))
                    {
                        // These statuses count as a failed start only while a connection attempt
                        // is still running, and the status string is sent as the reason.
                        if (smcReporting != null && isVpnConnecting())
                        {
                            smcReporting.reportVPNSessionStart(sessionInfo, false, status);
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the singleton instance.
     */
    public static VpnManager2 getInstance()
    {
        if (vpnManagerInstance == null)
        {
            vpnManagerInstance = new VpnManager2();
        }

        return vpnManagerInstance;
    }

    /**
     * Stop vpn.
     */
    public void disconnectVpn()
    {
        // Shares the instance lock with launchVpn, so a launch check and a teardown cannot
        // interleave.
        synchronized (this)
        {
            // An end report is sent only for a tunnel that is up, with its length in whole
            // seconds.
            if (isVpnConnected() && smcReporting != null)
            {
                long elapsedTimeSec = TimeUnit.MILLISECONDS.toSeconds(SystemClock.elapsedRealtime() - connectedSinceMs);
                smcReporting.reportVPNSessionEnd(elapsedTimeSec, 0.0, 0.0);
            }
            vpnLaunching = false;

            if (vpnApi != null)
            {
                vpnApi.disconnectVpn();
            }
        }
    }

    /**
     * Get vpn detail status.
     * 
     * @return The vpn detail status.
     */
    public String getDetailStatus()
    {
        return vpnApi != null ? vpnApi.getDetailStatus() : null;
    }

    /**
     * Initializes the VPN manager.
     * 
     * @param context Context
     */
    public void initialize(final Context context)
    {
        OmLogger.info(TAG, new Object[] { "initialize" });
        appContext = context;

        helper.init(context);

        String openVpnHost = UserPreferences.getInstance(context).getVpnHostName();
        String vpnSource = context.getResources().getString(R.string.app_name);
        // The host comes from the saved preferences and the source label from the app-name
        // resource.
        sessionInfo = new VpnSessionInfo(VpnManager2.vpnType, openVpnHost, VpnSessionInfo.VpnSource.APP, vpnSource);

        // Listeners are subscribed before vpnApi is assigned; events arriving in between find it
        // null, so status checks return false and any launch thread does nothing.
        registerListeners();
        try
        {
            smcReporting = SmartConnectSdk.getSMCReporting();
        }
        catch (SmcException smce)
        {
            OmLogger.error(TAG, "SDK is not initialized");
        }

        // The OpenVPN API instance must exist before getVpnApiInterface fetches it.
        VpnManager.createVpnApiInstance(VpnProtocol.OPENVPN);

        try
        {
            vpnApi = VpnManager.getVpnApiInterface();
            vpnApi.initialize(context);
        }
        catch (VpnApiHelperException ex)
        {
            // The failure is only logged, and initialization still goes on to the launch check.
            OmLogger.error(TAG, "VpnApiHelperException:", ex.getMessage());
        }

        // Checks the current network directly, because a connectivity event may never arrive for a
        // network that is already up.
        final WifiNetwork connectedNetwork = NetworkService.getInstance(appContext).getActiveNetwork();
        if (canLaunchVpn(connectedNetwork))
        {
            launchVpn();
        }
    }

    /**
     * Check if the vpn is running.
     * 
     * @return true if vpn is running, false otherwise.
     */
    public boolean isVpnConnected()
    {
        return vpnApi != null ? vpnApi.isConnected() : false;
    }

    /**
     * Check if the vpn is connecting.
     * 
     * @return true if vpn is connecting, false otherwise
     */
    public boolean isVpnConnecting()
    {
        return vpnApi != null ? vpnApi.isConnecting() : false;
    }

    /**
     * Launch vpn.
     */
    public boolean launchVpn()
    {
        synchronized (this)
        {
            // A new launch thread starts only when the VPN is neither connecting nor connected;
            // otherwise the current flag is returned unchanged.
            if (!isVpnConnecting() && !isVpnConnected())
            {
                vpnLaunching = true;
                OmLogger.info(TAG, new Object[] { "start openvpn" });
                // The launch itself runs off the calling thread, so the lock is held only while
                // the thread is being started.
                VpnLaunchThread launchThread = new VpnLaunchThread();
                launchThread.start();
            }

            return vpnLaunching;
        }
    }

    public Intent prepare(Context applicationContext)
    {
        // Android returns an Intent to ask the user for VPN consent, or null when the app is
        // already prepared.
        return VpnService.prepare(applicationContext);
    }

    /**
     * Unregisters the listeners and releases the VPN API.
     */
    public void uninitialize()
    {
        OmLogger.info(TAG, new Object[] { "uninitialize" });
        // Listeners go first so that no event can relaunch the VPN while it is being torn down and
        // released.
        unregisterListeners();
        if (vpnApi != null)
        {
            disconnectVpn();
            vpnApi.uninitialize();
            vpnApi = null;
        }
    }

    private class VpnLaunchThread extends Thread
    {
        @Override
        public void run()
        {
            try
            {
                // Reads the field once into a local, so an uninitialize that nulls vpnApi between
                // the check and the call cannot cause a null dereference.
                VpnApi api = vpnApi;
                if (api != null)
                    api.launchVpn();
            }
            catch (VpnException ex)
            {
                OmLogger.error(TAG, "OpenVpnApiException:", ex.getMessage());
            }
        }
    }
}
