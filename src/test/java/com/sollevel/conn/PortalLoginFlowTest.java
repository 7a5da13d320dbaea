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
import com.sollevel.activation.ConnectionStatus;
import com.sollevel.activation.LinkState;
import com.sollevel.bus.EventCenter;
import com.sollevel.config.UserPreferences;
import com.sollevel.conn.wlan.WifiNetwork;
import com.sollevel.events.OMConnectionEvent;
import com.sollevel.events.OMProceedConnectEvent;
import com.sollevel.events.wifi.OMWiFiNetworkChangedEvent;
import com.sollevel.network.NetworkService;
import com.sollevel.osplugin.OsPluginInitializer;
import com.sollevel.provision.ProvisionTestSupport;
import com.sollevel.subscriber.EventSubscriber;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.SocketFactory;

import stubs.server.PortalStub;
import stubs.server.StubServer;
import stubs.server.WebStub;

/**
 * A directory hotspot of the installed profile (GIS) behind a portal: the internet check finds the
 * portal, the engine hands it to the login, the smart-client login at the portal stand-in
 * succeeds and the connection ends connected.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = ShadowNamedWifiLock.class)
public class PortalLoginFlowTest {

    private static final String SSID = "StubHotspot";
    private static final String BSSID = "00:11:22:33:44:99";

    private final List<ConnectionStatus> statuses = new CopyOnWriteArrayList<ConnectionStatus>();
    private Context context;
    private ConnectionManager cm;

    @BeforeClass
    public static void startServer() {
        StubServer.start();
    }

    @Before
    public void setUp() throws Exception {
        ConnTestSupport.freshContext(ConnectionManager.class, "instance", OsPluginInitializer.class, "instance",
                NetworkService.class, "instance", com.sollevel.conn.wlan.WifiUtil.class, "instance",
                NetworkTransportHelper.class, "instance", com.sollevel.config.ConnectionHistoryRecorder.class, "instance",
                com.sollevel.history.RecentConnectionHelper.class, "instance");
        context = ProvisionTestSupport.start();
        WebStub.setOnline(false);
        shadowOf((Application) context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        EventCenter.getInstance().subscribe(OMConnectionEvent.class, new EventSubscriber<OMConnectionEvent>() {
            @Override
            public void onEvent(OMConnectionEvent event) {
                statuses.add(event.getStatus());
            }
        });
        cm = ConnectionManager.getInstance(context);
        ProvisionTestSupport.installBundle(context);
        com.sollevel.policy.CMPolicyManager.getInstance().initialize(context, null);
        int at = PortalStub.USER.indexOf('@');
        UserPreferences.getInstance(context).setCredentials("", PortalStub.USER.substring(0, at),
                PortalStub.USER.substring(at + 1), true);
        UserPreferences.getInstance(context).setPassword(PortalStub.PASSWORD);
    }

    @After
    public void tearDown() {
        WebStub.setOnline(true);
        cm.shutdown();
    }

    private void link(LinkState state, NetworkInfo.DetailedState detailed) {
        boolean up = detailed == NetworkInfo.DetailedState.CONNECTED;
        NetworkInfo info = ShadowNetworkInfo.newInstance(detailed, ConnectivityManager.TYPE_WIFI, 0, true,
                up ? NetworkInfo.State.CONNECTED : NetworkInfo.State.CONNECTING);
        EventCenter.getInstance().broadcastOnMainThread(new OMWiFiNetworkChangedEvent(BSSID,
                up ? com.sollevel.activation.ConnectionState.CONNECTED : com.sollevel.activation.ConnectionState.CONNECTING,
                state, info));
    }

    @Test
    public void portalIsHandedToTheLoginAndTheConnectionEndsConnected() throws Exception {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiNetwork network = new WifiNetwork(SSID, BSSID, "[ESS]", -50, 2437, "Open");
        EventCenter.getInstance().broadcast(new OMProceedConnectEvent(network, ConnectionSource.USER_CONN));
        assertTrue(ConnTestSupport.await(() -> statuses.contains(ConnectionStatus.CONNECTING), 5000));

        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(SSID);
        shadowOf(info).setBSSID(BSSID);
        shadowOf(info).setNetworkId(1);
        shadowOf(info).setRssi(-50);
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf(wifiManager).setConnectionInfo(info);
        link(LinkState.LINK_CONNECTING, NetworkInfo.DetailedState.CONNECTING);
        link(LinkState.LINK_OBTAINING_IPADDR, NetworkInfo.DetailedState.OBTAINING_IPADDR);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = 0x0201A8C0;
        dhcp.gateway = 0x0101A8C0;
        shadowOf(wifiManager).setDhcpInfo(dhcp);
        link(LinkState.LINK_CONNECTED, NetworkInfo.DetailedState.CONNECTED);

        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        assertTrue(ConnTestSupport.await(() -> !shadowOf(connectivity).getNetworkCallbacks().isEmpty(), 5000));
        Network wifi = ShadowNetwork.newInstance(100);
        shadowOf(wifi).setSocketFactory(SocketFactory.getDefault());
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            callback.onAvailable(wifi);
        }

        assertTrue(statuses.toString(), ConnTestSupport.await(() -> statuses.contains(ConnectionStatus.CONNECTED), 40000));
        assertTrue(statuses.toString(), statuses.contains(ConnectionStatus.LOGIN_SUCCESS)
                || statuses.contains(ConnectionStatus.AUTHENTICATING));
        assertTrue(WebStub.isOnline());
    }
}
