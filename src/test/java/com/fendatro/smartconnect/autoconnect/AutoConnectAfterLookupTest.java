package com.fendatro.smartconnect.autoconnect;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import com.fendaTro.OpenMobile.CredentialsValidator;
import com.sollevel.activation.ConnectionSource;
import com.sollevel.activation.ConnectionStatus;
import com.sollevel.activation.LinkState;
import com.sollevel.bus.EventCenter;
import com.sollevel.config.UserPreferences;
import com.sollevel.conn.ConnTestSupport;
import com.sollevel.demeter.TelemetryTestSupport;
import com.sollevel.events.OMConnectionEvent;
import com.sollevel.network.NetworkCollection;
import com.sollevel.network.NetworkService;
import com.sollevel.subscriber.EventSubscriber;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.server.PortalStub;
import stubs.server.StubServer;
import stubs.server.WebStub;

/** Auto-connect from the app's start after the hotspot lookup (its own JVM: the app's start needs fresh singletons). */
@RunWith(RobolectricTestRunner.class)
public class AutoConnectAfterLookupTest {

    private static ScanResult seen(String ssid, String bssid) {
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        result.BSSID = bssid;
        result.capabilities = "[ESS]";
        result.level = -50;
        return result;
    }

    private static boolean answered(Context app, String ssid) {
        com.sollevel.conn.wlan.WifiNetwork n = NetworkService.getInstance(app).getNetworkCollection().getNetwork(ssid);
        return n != null && n.getThemisRankingStatus() == 50;
    }

    /**
     * From the app's start on mobile data, a scan's hotspots are looked up. The lookup knows
     * the profile's StubHotspot by its directory access type, so it is the app's network and
     * auto-connect joins it: the GIS login behind its portal ends connected. City Library, unknown to
     * the lookup, is not taken for the app's network.
     */
    @Test
    @Config(application = com.fendaTro.OpenMobile.App.class)
    public void fromTheAppsStartOnMobileDataTheLookedUpProfileHotspotIsAutoConnected() throws Exception {
        StubServer.start();
        Context app = TelemetryTestSupport.startedApp();
        UserPreferences.getInstance(app).setAutoconnect(true);
        CredentialsValidator.getInstance().saveCredentials("", "alice", "", PortalStub.PASSWORD, true);
        List<ConnectionStatus> statuses = new CopyOnWriteArrayList<ConnectionStatus>();
        EventCenter.getInstance().subscribe(OMConnectionEvent.class, new EventSubscriber<OMConnectionEvent>() {
            @Override
            public void onEvent(OMConnectionEvent event) {
                if (event.getConnectionMode() == ConnectionSource.AUTO_CONN) {
                    statuses.add(event.getStatus());
                }
            }
        });
        WifiManager wifi = ConnTestSupport.wifiOn(app);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0,
                        true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        WebStub.setOnline(false);
        String bssid = "00:11:22:33:44:55";
        shadowOf(wifi).setScanResults(Arrays.asList(seen("StubHotspot", bssid), seen("City Library", "00:11:22:33:44:66")));
        // the OS scans about once a second; both are answered by the lookup (50); only StubHotspot is the
        // app's network, and it is joined
        long[] lastScan = {0};
        assertTrue(ConnTestSupport.await(() -> {
            if (System.currentTimeMillis() - lastScan[0] >= 1000) {
                lastScan[0] = System.currentTimeMillis();
                app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
            }
            return statuses.contains(ConnectionStatus.CONNECTING) && answered(app, "City Library");
        }, 60000));
        NetworkCollection scanned = NetworkService.getInstance(app).getNetworkCollection();
        assertTrue(answered(app, "StubHotspot"));
        assertTrue(scanned.getNetwork("StubHotspot").isIpassIdentifiedNetwork());
        assertFalse(scanned.getNetwork("City Library").isIpassIdentifiedNetwork());

        // the engine has asked the OS to join the network before the link reports come
        assertTrue(ConnTestSupport.await(() -> shadowOf(wifi).getLastEnabledNetwork() != null, 30000));
        ConnTestSupport.associated(wifi, "StubHotspot", bssid);
        ConnTestSupport.link(bssid, LinkState.LINK_CONNECTING, NetworkInfo.DetailedState.CONNECTING);
        ConnTestSupport.link(bssid, LinkState.LINK_OBTAINING_IPADDR, NetworkInfo.DetailedState.OBTAINING_IPADDR);
        ConnTestSupport.ipAndTransport(app, bssid, () -> statuses.contains(ConnectionStatus.RECEIVED_IP));
        assertTrue(ConnTestSupport.await(() -> statuses.contains(ConnectionStatus.CONNECTED), 60000));
        assertTrue(PortalStub.REQUESTS.contains("POST /portal/gis/login"));
    }
}
