/*
 * Reaches the hotspot finder, the Themis debug screen and analytics through the app's own entry
 * points. Drawer entries are picked by label through the Drawer helper, and the Themis screen
 * through a menu item on the debug screen. Both tests set the activated state to 2 before building
 * the networks screen. The analytics test polls GoogleAnalytics' queued hits while stepping the
 * main looper, since the tap's hit appears only later.
 */
package com.fendaTro.OpenMobile.Ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.lycadigital.lycawifi.R;
import com.sollevel.config.ApplicationPrefs;
import com.sollevel.conn.ShadowNamedWifiLock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.Map;

/** Debug, Themis debug, hotspot finder and analytics, each reached as the app reaches it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowNamedWifiLock.class)
public class DebugAndFinderScreensTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void debugScreenOpensTheThemisCheckerAndTheDrawerOpensTheHotspotFinder() {
        // Set before the screen is built. It is the same value the provisioning tests wait for.
        ApplicationPrefs.getInstance(app).setActivatedState(2);
        NetworksActivity home = Robolectric.buildActivity(NetworksActivity.class).setup().get();

        // Searches each drawer section for the label and returns the intent the selection started.
        // It throws AssertionError if no entry matches.
        Intent toFinder = Drawer.open(home, app.getString(R.string.option_hotspot_finder));
        assertEquals(IpassMapsActivity.class.getName(), toFinder.getComponent().getClassName());
        // Only driven through setup, so a crash in the finder's start-up fails the test.
        Robolectric.buildActivity(IpassMapsActivity.class, toFinder).setup();

        DebugActivity debug = Robolectric.buildActivity(DebugActivity.class).setup().get();
        // Calls the debug screen's options-item handler with that id. The plain start it makes is
        // then read back.
        shadowOf(debug).clickMenuItem(R.id.log_check_themis_status);
        Intent toThemis = shadowOf(debug).getNextStartedActivity();
        assertEquals(ThemisDebugActivity.class.getName(), toThemis.getComponent().getClassName());
        Robolectric.buildActivity(ThemisDebugActivity.class, toThemis).setup();
    }

    @Test
    public void aDrawerTapReachesAnalyticsThroughTheTrackerServiceTheAppStarted() throws Exception {
        ApplicationPrefs.getInstance(app).setActivatedState(2);
        NetworksActivity home = Robolectric.buildActivity(NetworksActivity.class).setup().get();
        Drawer.open(home, app.getString(R.string.option_usage_meter));

        boolean sent = false;
        // The wait is bounded by a 5000 ms wall-clock deadline.
        long deadline = System.currentTimeMillis() + 5_000;
        while (!sent && System.currentTimeMillis() < deadline) {
            // Each round advances the paused main looper by 50 ms so delayed posts run. The short
            // sleep then gives other threads time to queue the hit.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            for (Map<String, String> hit : GoogleAnalytics.getInstance(app).getQueuedHits()) {
                // Both values must appear in the same hit map. The OR-assignment keeps sent true
                // once any hit has matched.
                sent |= hit.containsValue("usagemeter") && hit.containsValue("btn_tapped");
            }
            Thread.sleep(20);
        }
        // The queued hits are the failure message, so a miss shows what was actually sent.
        assertTrue(GoogleAnalytics.getInstance(app).getQueuedHits().toString(), sent);
    }
}
