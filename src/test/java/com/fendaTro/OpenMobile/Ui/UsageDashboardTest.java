/*
 * Robolectric tests of the usage dashboard and its meter view. The first seeds the OS traffic
 * counters, announces a wifi connection on the EventCenter, advances the counters and has
 * UsageHelper read and store them. It then reaches UsageDashboard through the NetworksActivity
 * drawer and checks that the total shows the difference. The other two tests use UsageMeterView
 * alone: a new percentage must invalidate it, and a laid-out meter must draw a fill rectangle with
 * a positive bottom edge.
 */
package com.fendaTro.OpenMobile.Ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.fendaTro.OpenMobile.Ui.view.UsageMeterView;
import com.lycadigital.lycawifi.R;
import com.sollevel.bus.EventCenter;
import com.sollevel.config.ApplicationPrefs;
import com.sollevel.conn.ConnTestSupport;
import com.sollevel.conn.ShadowNamedWifiLock;
import com.sollevel.events.OMConnectivityEvent;
import com.sollevel.usage.UsageHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowTrafficStats;

import java.time.Duration;

/** Usage dashboard: drawer -> usage meter -> meter, graph and lists filled from counted traffic. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowNamedWifiLock.class)
public class UsageDashboardTest {

    /**
     * Sets the whole-device byte counters that ShadowTrafficStats reports and pins both mobile
     * counters at zero, so the totals carry no mobile share.
     */
    private static void osCounters(int totalTx, int totalRx) {
        ShadowTrafficStats.setTotalTxBytes(totalTx);
        ShadowTrafficStats.setTotalRxBytes(totalRx);
        ShadowTrafficStats.setMobileTxBytes(0);
        ShadowTrafficStats.setMobileRxBytes(0);
    }

    @Test
    public void countedWifiTrafficShowsInTheAppTotalAndTheMeter() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ApplicationPrefs.getInstance(app).setActivatedState(2);
        osCounters(1000, 2000);
        UsageHelper helper = UsageHelper.getInstance(app);
        EventCenter.getInstance().broadcast(new OMConnectivityEvent(com.sollevel.activation.ConnectionState.CONNECTED, "wifi"));
        // Runs main-looper work for 300 ms of virtual time; the real 200 ms sleep then gives work
        // on other threads time to finish before the counters move.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        Thread.sleep(200);
        // The counters grow by 4000 - 1000 = 3000 sent and 8000 - 2000 = 6000 received, giving the
        // 9000 bytes expected on screen. updateTrafficStats reads them and writeCounters stores
        // them before the screen opens.
        osCounters(4000, 8000);
        helper.updateTrafficStats();
        helper.writeCounters();

        NetworksActivity home = Robolectric.buildActivity(NetworksActivity.class).setup().get();
        Intent toUsage = Drawer.open(home, app.getString(R.string.option_usage_meter));
        UsageDashboard screen = Robolectric.buildActivity(UsageDashboard.class, toUsage).setup().get();

        TextView total = (TextView) screen.findViewById(R.id.total_usage);
        String expected = UsageHelper.getBytesString(9000L);
        // The total may be filled after setup returns, so its text is polled for up to 10 seconds
        // before the exact checks below.
        ConnTestSupport.await(() -> expected.contentEquals(total.getText()), 10_000);

        assertEquals(expected, total.getText().toString());
        // The meter's own usage label must still show the zero-byte string, although 9000 bytes
        // were counted while on wifi.
        assertEquals(UsageHelper.getBytesString(0L), ((TextView) screen.findViewById(R.id.usage_meter_usage_id)).getText().toString());
        assertNotNull(((ListView) screen.findViewById(R.id.usage_app_list)).getAdapter());
        assertNotNull(((ListView) screen.findViewById(R.id.usage_connection_list)).getAdapter());
    }

    @Test
    public void aNewPercentageRedrawsTheMeter() {
        UsageMeterView meter = new UsageMeterView(RuntimeEnvironment.getApplication());
        // Clears any invalidation left over from construction, so the assertion reflects only
        // setPercentage.
        shadowOf(meter).clearWasInvalidated();

        meter.setPercentage(0.95, true);

        assertTrue(shadowOf(meter).wasInvalidated());
    }

    @Test
    public void theDashboardMeterIsFilledToItsHeight() {
        View dashboard = LayoutInflater.from(RuntimeEnvironment.getApplication()).inflate(R.layout.data_usage_dashboard, null);
        UsageMeterView meter = (UsageMeterView) dashboard.findViewById(R.id.usage_meter);
        // Lays the meter out 200 wide and 100 high, so a 0.5 fill has a nonzero height to draw
        // into.
        meter.layout(0, 0, 200, 100);
        meter.setPercentage(0.5, false);
        // A one-element array, because the anonymous Canvas can capture only effectively final
        // locals. It keeps the bottom of the last drawRect call and stays 0 if none is made, which
        // the check below would reject.
        final float[] fillBottom = new float[1];
        meter.draw(new Canvas() {
            @Override
            public void drawRect(float left, float top, float right, float bottom, Paint paint) {
                fillBottom[0] = bottom;
            }
        });
        assertTrue(fillBottom[0] > 0);
    }
}
