package com.sollevel.conn;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.sollevel.activation.ConnectionSource;
import com.sollevel.activation.ConnectionState;
import com.sollevel.activation.ConnectionStatus;
import com.sollevel.activation.LinkState;
import com.sollevel.bus.EventCenter;
import com.sollevel.conn.wlan.WifiNetwork;
import com.sollevel.events.OMConnectionEvent;
import com.sollevel.events.OMProceedConnectEvent;
import com.sollevel.events.OMProvisionEvent;
import com.sollevel.events.wifi.OMWiFiNetworkChangedEvent;
import com.sollevel.provision.ProvisionManager;
import com.sollevel.provision.ProvisionTestSupport;
import com.sollevel.subscriber.EventSubscriber;
import com.sollevel.util.AppInfo;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.net.SocketFactory;

import stubs.server.PortalStub;
import stubs.server.WebStub;

/**
 * Shared set-up of the connection engine tests: a new bus and AppInfo bound to this test's
 * application, the singletons of earlier tests dropped, and waiting for work done on the engine's own threads.
 */
public final class ConnTestSupport {

    private ConnTestSupport() {
    }

    /**
     * Binds the bus to this test's application and drops the given singletons (class, static
     * field name pairs).
     */
    public static Context freshContext(Object... classAndField) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // A new bus each test: receivers of earlier tests' engines stay out of this one.
        clear(android.support.v4.content.LocalBroadcastManager.class, "mInstance");
        clear(EventCenter.class, "instance");
        EventCenter.getInstance().initialize(context);
        // SmartConnectSdk.initialize does this at the app's start (default AmIOn entry).
        AppInfo.setcontext(context);
        for (int i = 0; i < classAndField.length; i += 2) {
            clear((Class<?>) classAndField[i], (String) classAndField[i + 1]);
        }
        return context;
    }

    /** Drops the value of a static field (a singleton of an earlier test). */
    public static void clear(Class<?> owner, String field) throws Exception {
        Field f = owner.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, null);
    }

    /** Location permissions granted, Wi-Fi on and no active network: the device the engine starts on. */
    public static WifiManager wifiOn(Context context) {
        shadowOf((Application) context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        wifiManager.setWifiEnabled(true);
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        return wifiManager;
    }

    /** Provisioning completes: the engine starts its Wi-Fi machine and the OS receivers. */
    public static ConnectionManager startEngine(Context context) {
        ConnectionManager cm = ConnectionManager.getInstance(context);
        EventCenter.getInstance().broadcast(new OMProvisionEvent(ProvisionManager.ProvisionState.PROVISION_COMPLETED,
                ProvisionManager.ProvisionResult.SUCCESS, false, false));
        return cm;
    }

    /** The OS reports the Wi-Fi link in the given state (the NETWORK_STATE_CHANGED receiver's event). */
    public static void link(String bssid, LinkState state, NetworkInfo.DetailedState detailed) {
        NetworkInfo.State coarse = detailed == NetworkInfo.DetailedState.CONNECTED ? NetworkInfo.State.CONNECTED
                : detailed == NetworkInfo.DetailedState.DISCONNECTED ? NetworkInfo.State.DISCONNECTED
                : NetworkInfo.State.CONNECTING;
        NetworkInfo info = ShadowNetworkInfo.newInstance(detailed, ConnectivityManager.TYPE_WIFI, 0, true, coarse);
        ConnectionState wifiState = coarse == NetworkInfo.State.CONNECTED ? ConnectionState.CONNECTED
                : coarse == NetworkInfo.State.DISCONNECTED ? ConnectionState.DISCONNECTED : ConnectionState.CONNECTING;
        EventCenter.getInstance().broadcastOnMainThread(new OMWiFiNetworkChangedEvent(bssid, wifiState, state, info));
    }

    /** The device is associated with the access point. */
    public static void associated(WifiManager wifiManager, String ssid, String bssid) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setBSSID(bssid);
        shadowOf(info).setNetworkId(1);
        shadowOf(info).setRssi(-50);
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf(wifiManager).setConnectionInfo(info);
    }

    /**
     * The link comes up with an IP (the engine reports it: ipReceived), then the OS offers the Wi-Fi network to
     * the engine's transport request.
     */
    public static void ipAndTransport(Context context, String bssid, Callable<Boolean> ipReceived) throws Exception {
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = 0x0201A8C0;
        dhcp.gateway = 0x0101A8C0;
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
        link(bssid, LinkState.LINK_CONNECTED, NetworkInfo.DetailedState.CONNECTED);
        assertTrue(await(ipReceived, 5000));
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        assertTrue(await(() -> !shadowOf(connectivity).getNetworkCallbacks().isEmpty(), 5000));
        Network wifi = ShadowNetwork.newInstance(100);
        shadowOf(wifi).setSocketFactory(SocketFactory.getDefault());
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            callback.onAvailable(wifi);
        }
    }

    /** Runs the main looper (bus deliveries) until the condition holds or the time is up. */
    public static boolean await(Callable<Boolean> condition, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            if (condition.call()) {
                return true;
            }
            Thread.sleep(10);
        }
        ShadowLooper.idleMainLooper();
        return condition.call();
    }

    /**
     * A user's device from the app's start, behind a portal: the bundled profile installed with the stand-in's
     * update, Wi-Fi on and the engine started. Each connection event's status and code go into codes.
     */
    public static ConnectionManager startBehindPortal(Map<ConnectionStatus, Integer> codes) throws Exception {
        // The cached authenticators of an earlier test listen on that test's bus.
        AuthenticatorFactory.closeAuthenticators();
        freshContext(ConnectionManager.class, "instance", com.sollevel.osplugin.OsPluginInitializer.class, "instance",
                com.sollevel.network.NetworkService.class, "instance", com.sollevel.conn.wlan.WifiUtil.class, "instance",
                NetworkTransportHelper.class, "instance");
        Context context = ProvisionTestSupport.start();
        ProvisionTestSupport.installBundle(context);
        com.sollevel.config.ConfigManager.getInstance(context).loadConfig(true, false);
        // with the app's callbacks, as ClientInitializer does (the session limit reads their handler)
        com.sollevel.policy.CMPolicyManager.getInstance().initialize(context,
                new com.fendaTro.OpenMobile.Ui.aca.AcaCallbackHandler(context));
        wifiOn(context);
        recordCodes(codes);
        ConnectionManager cm = startEngine(context);
        WebStub.setOnline(false);
        PortalStub.REQUESTS.clear();
        return cm;
    }

    /** Each connection event's status and code go into codes. */
    public static void recordCodes(Map<ConnectionStatus, Integer> codes) {
        EventCenter.getInstance().subscribe(OMConnectionEvent.class, new EventSubscriber<OMConnectionEvent>() {
            @Override
            public void onEvent(OMConnectionEvent event) {
                codes.put(event.getStatus(), event.getStatusCode());
            }
        });
    }

    /** The OS's scan finds one access point (level -50, channel 6) and broadcasts its results. */
    public static void scan(Context context, String ssid, String bssid, String capabilities) {
        android.net.wifi.ScanResult result = new android.net.wifi.ScanResult();
        result.SSID = ssid;
        result.BSSID = bssid;
        result.capabilities = capabilities;
        result.level = -50;
        result.frequency = 2437;
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE))
                .setScanResults(java.util.Collections.singletonList(result));
        context.sendBroadcast(new android.content.Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
    }

    /** The user connects to a hotspot; the link comes up with an IP and the Wi-Fi transport. */
    public static void connect(Context context, String ssid, String bssid, Map<ConnectionStatus, Integer> codes)
            throws Exception {
        EventCenter.getInstance().broadcast(new OMProceedConnectEvent(
                new WifiNetwork(ssid, bssid, "[ESS]", -50, 2437, "Open"), ConnectionSource.USER_CONN));
        assertTrue(await(() -> codes.containsKey(ConnectionStatus.CONNECTING), 5000));
        associated((WifiManager) context.getSystemService(Context.WIFI_SERVICE), ssid, bssid);
        link(bssid, LinkState.LINK_CONNECTING, NetworkInfo.DetailedState.CONNECTING);
        link(bssid, LinkState.LINK_OBTAINING_IPADDR, NetworkInfo.DetailedState.OBTAINING_IPADDR);
        ipAndTransport(context, bssid, () -> codes.containsKey(ConnectionStatus.RECEIVED_IP));
    }
}
