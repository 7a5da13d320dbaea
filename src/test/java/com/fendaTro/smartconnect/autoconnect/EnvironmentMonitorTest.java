package com.fendatro.smartconnect.autoconnect;

import static org.junit.Assert.assertSame;

import android.app.Application;

import com.fendatro.smartconnect.ConnectionThresholds;
import com.fendatro.smartconnect.SdkTestSupport;
import com.fendatro.smartconnect.SmartConnectConfig;
import com.fendatro.smartconnect.SpeedTestResult;
import com.fendatro.smartconnect.nettest.LatencyTestStats;
import com.sollevel.conn.ConnectionManager.QoEResult;
import com.sollevel.config.PreferenceProfile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Constructor;

/** The QoE decision the engine gives the core connection manager for a new Wi-Fi (EnvironmentMonitor). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EnvironmentMonitorTest {

    private static PreferenceProfile profile(String type) throws Exception {
        Constructor<PreferenceProfile> make = PreferenceProfile.class.getDeclaredConstructor(
                String.class, String.class, String.class, String.class, String.class);
        make.setAccessible(true);
        return make.newInstance("1", "1", "test", "", type);
    }

    private static LatencyTestStats latency(final float ms) {
        return new LatencyTestStats("com.fendaTro.OpenMobile.LATENCY_TEST_COMPLETED") {
            {
                latency = ms;
            }
        };
    }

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

        monitor.qoeCache.put(13, new SpeedTestResult(latency(200), System.currentTimeMillis()));
        assertSame(QoEResult.ABOVE_CELLULAR, monitor.checkQoEofConnection(latency(160)));
        assertSame(QoEResult.LESS_THAN_CELLULAR, monitor.checkQoEofConnection(latency(161)));
    }

    @Test
    public void wifiFirstWithTheQoeCheckHoldsWifiToTheLatencyThresholdUnlessCellularIsWorse() throws Exception {
        PreferenceProfile first = profile("wifiFirst");
        first.setIsQoECheckWiFiEnabled(true);
        first.setQoEWiFiParam(new ConnectionThresholds(100, 5, 1000, 500));
        EnvironmentMonitor monitor = monitor(first);

        assertSame(QoEResult.ABOVE_THRESHOLD, monitor.checkQoEofConnection(latency(40)));
        assertSame(QoEResult.LESS_THAN_THRESHOLD, monitor.checkQoEofConnection(latency(150)));
        monitor.qoeCache.put(13, new SpeedTestResult(latency(300), System.currentTimeMillis()));
        assertSame(QoEResult.ABOVE_CELLULAR, monitor.checkQoEofConnection(latency(150)));

        first.setIsQoECheckWiFiEnabled(false);
        assertSame(QoEResult.NONE, monitor.checkQoEofConnection(latency(150)));
    }
}
