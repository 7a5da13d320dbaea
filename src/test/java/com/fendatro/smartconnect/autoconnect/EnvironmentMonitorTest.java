/*
 * Checks EnvironmentMonitor's QoE verdict for a newly joined Wi-Fi network against the active
 * preference profile, and the disconnect it makes when the connected network's signal drops. The
 * verdict tests call checkQoEofConnection directly with a latency result. For comparison they
 * place cellular latency results in qoeCache under the monitor's network-type key. The signal test
 * runs the whole stack: a stub server, provisioning from the bundled profile, a simulated OS join
 * on a fake Wi-Fi manager, and then RSSI broadcasts with the simulated clock moved past the
 * profile's lag time.
 */
package com.fendatro.smartconnect.autoconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.fendatro.smartconnect.ConnectionThresholds;
import com.fendatro.smartconnect.SdkTestSupport;
import com.fendatro.smartconnect.SmartConnectConfig;
import com.fendatro.smartconnect.SmartConnectSdk;
import com.fendatro.smartconnect.SpeedTestResult;
import com.fendatro.smartconnect.nettest.LatencyTestStats;
import com.sollevel.activation.ConnectionStatus;
import com.sollevel.activation.LinkState;
import com.sollevel.bus.EventCenter;
import com.sollevel.conn.ConnTestSupport;
import com.sollevel.conn.ConnectionManager.QoEResult;
import com.sollevel.config.PreferenceProfile;
import com.sollevel.events.OMConnectionEvent;
import com.sollevel.events.OMPreferenceProfileChangeEvent;
import com.sollevel.events.OMRecordConnectionEvent;
import com.sollevel.provision.ProvisionManager;
import com.sollevel.provision.ProvisionTestSupport;
import com.sollevel.subscriber.EventSubscriber;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Constructor;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.server.StubServer;

/** The QoE decision the engine gives the core connection manager for a new Wi-Fi (EnvironmentMonitor). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EnvironmentMonitorTest {

    /**
     * Builds a PreferenceProfile through its five-String constructor reached by reflection. Only
     * the last argument, the profile type, varies between tests.
     */
    private static PreferenceProfile profile(String type) throws Exception {
        Constructor<PreferenceProfile> make = PreferenceProfile.class.getDeclaredConstructor(
                String.class, String.class, String.class, String.class, String.class);
        make.setAccessible(true);
        return make.newInstance("1", "1", "test", "", type);
    }

    /**
     * Returns a latency result whose latency field is set in an instance initializer, tagged with
     * the latency-completed state string.
     */
    private static LatencyTestStats latency(final float ms) {
        return new LatencyTestStats("com.fendaTro.OpenMobile.LATENCY_TEST_COMPLETED") {
            {
                latency = ms;
            }
        };
    }

    /**
     * Builds a monitor on a freshly reset SDK with the given profile. mdsNetworkType is set to 13
     * because that is the key under which the tests place cached cellular results in qoeCache.
     */
    private EnvironmentMonitor monitor(SmartConnectConfig profile) throws Exception {
        Application app = SdkTestSupport.freshSdk();
        EnvironmentMonitor monitor = new EnvironmentMonitor(app, ConnectionManager.getInstance(app));
        monitor.profile = profile;
        monitor.mdsNetworkType = 13;
        return monitor;
    }

    @Test
    public void alwaysBestConnectedPrefersWifiOnlyWhenItBeatsTheScaledCachedCellularLatency() throws Exception {
        PreferenceProfile best = profile("alwaysBestConnected");
        best.setCellularLatencyPercentage(80);
        EnvironmentMonitor monitor = monitor(best);

        // nothing measured on this cellular network yet: Wi-Fi wins
        assertSame(QoEResult.ABOVE_CELLULAR, monitor.checkQoEofConnection(latency(500)));

        // 200 ms cellular scaled by 80% gives 160 ms: Wi-Fi at 160 still counts as better, and at
        // 161 it is worse, so the limit is inclusive.
        monitor.qoeCache.put(13, new SpeedTestResult(latency(200), System.currentTimeMillis()));
        assertSame(QoEResult.ABOVE_CELLULAR, monitor.checkQoEofConnection(latency(160)));
        assertSame(QoEResult.LESS_THAN_CELLULAR, monitor.checkQoEofConnection(latency(161)));
    }

    @Test
    public void wifiFirstWithTheQoeCheckHoldsWifiToTheLatencyThresholdUnlessCellularIsWorse() throws Exception {
        PreferenceProfile first = profile("wifiFirst");
        first.setIsQoECheckWiFiEnabled(true);
        // Latency 40 passes and 150 fails, and of the four values only 100 lies between them, so
        // 100 is the latency threshold these checks use.
        first.setQoEWiFiParam(new ConnectionThresholds(100, 5, 1000, 500));
        EnvironmentMonitor monitor = monitor(first);

        assertSame(QoEResult.ABOVE_THRESHOLD, monitor.checkQoEofConnection(latency(40)));
        assertSame(QoEResult.LESS_THAN_THRESHOLD, monitor.checkQoEofConnection(latency(150)));
        // The cached cellular 300 ms is worse than Wi-Fi's 150 ms, so Wi-Fi is rated above
        // cellular even though it failed the threshold.
        monitor.qoeCache.put(13, new SpeedTestResult(latency(300), System.currentTimeMillis()));
        assertSame(QoEResult.ABOVE_CELLULAR, monitor.checkQoEofConnection(latency(150)));

        // With the Wi-Fi QoE check off, wifiFirst gives NONE for the same latency that failed the
        // threshold above.
        first.setIsQoECheckWiFiEnabled(false);
        assertSame(QoEResult.NONE, monitor.checkQoEofConnection(latency(150)));
    }

    /**
     * Sends the platform's RSSI-changed broadcast with the given level, as the system does when
     * the signal of the connected network changes.
     */
    private static void rssi(Context context, int level) {
        context.sendBroadcast(new Intent(WifiManager.RSSI_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NEW_RSSI, level));
    }

    @Test
    public void lowSignalOnTheConnectedWifiDisconnectsBelowTheProfilesThresholdOnly() throws Exception {
        // freshContext takes pairs of a core class and its "instance" field, so each named
        // singleton is reset and no state is carried over from earlier tests.
        StubServer.start();
        ProvisionTestSupport.start();
        Context context = ConnTestSupport.freshContext(com.sollevel.conn.ConnectionManager.class, "instance",
                com.sollevel.osplugin.OsPluginInitializer.class, "instance", com.sollevel.network.NetworkService.class,
                "instance", com.sollevel.conn.wlan.WifiUtil.class, "instance",
                com.sollevel.conn.NetworkTransportHelper.class, "instance");
        WifiManager wifiManager = ConnTestSupport.wifiOn(context);
        Application app = SdkTestSupport.freshSdk();
        // Subscribers may add to these lists while the test reads them, so copy-on-write lists are
        // used.
        final List<ConnectionStatus> statuses = new CopyOnWriteArrayList<ConnectionStatus>();
        EventCenter.getInstance().subscribe(OMConnectionEvent.class, new EventSubscriber<OMConnectionEvent>() {
            @Override
            public void onEvent(OMConnectionEvent event) {
                statuses.add(event.getStatus());
            }
        });
        final List<OMRecordConnectionEvent> records = new CopyOnWriteArrayList<OMRecordConnectionEvent>();
        EventCenter.getInstance().subscribe(OMRecordConnectionEvent.class, new EventSubscriber<OMRecordConnectionEvent>() {
            @Override
            public void onEvent(OMRecordConnectionEvent event) {
                // connecting records the network too, with no reason
                if (event.getExtra() != null) {
                    records.add(event);
                }
            }
        });
        // the bundled profile is installed: provisioning starts the engine and the quality controller
        ProvisionManager.getInstance(app).loadFromBundle();
        assertTrue(SdkTestSupport.idleUntil(() -> SmartConnectSdk.getSMCPreferenceProfileManager() != null
                && SmartConnectSdk.getSMCPreferenceProfileManager().getActive() != null));
        // -80 dBm and a lag of 10 are set on the active profile; broadcasting the change event
        // applies them. The clock is later moved 11 seconds, just past the lag.
        PreferenceProfile active = (PreferenceProfile) SmartConnectSdk.getSMCPreferenceProfileManager().getActive();
        active.setDefaultDisconnectRSSIThreshold(-80);
        active.setDefaultRSSIDisconnectLagTime(10);
        EventCenter.getInstance().broadcast(new OMPreferenceProfileChangeEvent());

        // the OS joins an open network; the engine takes it over and finds the internet
        ConnTestSupport.associated(wifiManager, "Harbour Cafe", "00:11:22:33:44:55");
        // The link passes through connecting and obtaining an address. ipAndTransport then
        // finishes the link once RECEIVED_IP has been seen, and CONNECTED may take up to 20
        // seconds.
        ConnTestSupport.link("00:11:22:33:44:55", LinkState.LINK_CONNECTING, NetworkInfo.DetailedState.CONNECTING);
        ConnTestSupport.link("00:11:22:33:44:55", LinkState.LINK_OBTAINING_IPADDR, NetworkInfo.DetailedState.OBTAINING_IPADDR);
        ConnTestSupport.ipAndTransport(context, "00:11:22:33:44:55", () -> statuses.contains(ConnectionStatus.RECEIVED_IP));
        assertTrue(ConnTestSupport.await(() -> statuses.contains(ConnectionStatus.CONNECTED), 20000));

        // a reading above the profile's threshold keeps the network
        rssi(context, -70);
        // Pending provisioning work is run before the clock moves, so the reading is handled
        // before the lag is measured.
        ProvisionTestSupport.idle();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(11));
        // -70 dBm is above the -80 threshold, so no disconnect record appears within half a
        // second.
        assertFalse(ConnTestSupport.await(() -> !records.isEmpty(), 500));

        // one below it disconnects after the lag, recorded with reason 23
        rssi(context, -85);
        ProvisionTestSupport.idle();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(11));
        assertTrue(ConnTestSupport.await(() -> !records.isEmpty(), 5000));
        // The record's extra holds the reason, and its network is the one the OS joined.
        assertEquals(23, records.get(0).getExtra());
        assertEquals("Harbour Cafe", records.get(0).getNetwork().getSSID());
        assertTrue(ConnTestSupport.await(() -> statuses.contains(ConnectionStatus.AUTO_DISCONNECT), 5000));
        // The core connection manager is shut down at the end of the test.
        com.sollevel.conn.ConnectionManager.getInstance(context).shutdown();
    }
}
