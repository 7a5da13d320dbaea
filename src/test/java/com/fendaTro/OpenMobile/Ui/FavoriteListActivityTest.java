/*
 * Checks what happens when a favourite network is removed. One name is appended to the preferred
 * networks in prefs, and a subscriber collects each OMPreferredNetworkEvent. The screen is then
 * built, showing favourites in one table and recent networks in another. Clicking the row's button
 * must empty the favourites table, drop the name from prefs, list it under recent, and publish
 * exactly one event.
 */
package com.fendaTro.OpenMobile.Ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.lycadigital.lycawifi.R;
import com.sollevel.bus.EventCenter;
import com.sollevel.config.ApplicationPrefs;
import com.sollevel.conn.ShadowNamedWifiLock;
import com.sollevel.events.OMPreferredNetworkEvent;
import com.sollevel.subscriber.EventSubscriber;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/** Favourite networks setting: removing one updates the prefs and is announced. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowNamedWifiLock.class)
public class FavoriteListActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void removingAFavouriteMovesItToRecentSavesAndAnnouncesIt() {
        // This is the singleton instance, so the screen reads the name appended here.
        ApplicationPrefs prefs = ApplicationPrefs.getInstance(app);
        prefs.appendPreferredNetwork("Home Net");
        final List<OMPreferredNetworkEvent> events = new ArrayList<>();
        // Subscribed before the activity is built, so events raised during create are counted too,
        // and the final count covers the whole run.
        EventCenter.getInstance().subscribe(OMPreferredNetworkEvent.class, new EventSubscriber<OMPreferredNetworkEvent>() {
            @Override
            public void onEvent(OMPreferredNetworkEvent event) {
                events.add(event);
            }
        });
        FavoriteListActivity activity = Robolectric.buildActivity(FavoriteListActivity.class).setup().get();
        TableLayout favourites = (TableLayout) activity.findViewById(R.id.tbllayout1);
        TableLayout recent = (TableLayout) activity.findViewById(R.id.tbllayout2);
        // One row means the appended name is the only favourite shown.
        assertEquals(1, favourites.getChildCount());

        favourites.getChildAt(0).findViewById(R.id.button1).performClick();
        // Runs anything the click posted before the tables and prefs are checked.
        ShadowLooper.idleMainLooper();

        assertEquals(0, favourites.getChildCount());
        assertFalse(prefs.getPreferredNetworks().contains("Home Net"));
        boolean inRecent = false;
        for (int i = 0; i < recent.getChildCount(); i++) {
            // contentEquals compares against the CharSequence directly, and the OR-assignment is
            // true if any recent row matches.
            inRecent |= "Home Net".contentEquals(((TextView) ((TableRow) recent.getChildAt(i)).findViewById(R.id.text1)).getText());
        }
        assertTrue(inRecent);
        // Exactly one announcement is required; none or a duplicate fails.
        assertEquals(1, events.size());
    }
}
