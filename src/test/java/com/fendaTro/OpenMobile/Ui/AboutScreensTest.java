/*
 * Drives the about screens: it opens About from the networks screen's drawer, follows each
 * button's started intent and builds the next screen to check that it sets up. The debug-menu
 * gesture is tested by sending ACTION_UP events straight to AboutActivity.onTouch, with chosen
 * times and positions, and reading App's static debug-menu flag. That flag is cleared before each
 * gesture because it is static. The last test opens help from the drawer and picks an entry by its
 * label through pickHelp.
 */
package com.fendaTro.OpenMobile.Ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.fendaTro.OpenMobile.App;
import com.lycadigital.lycawifi.R;
import com.sollevel.config.ApplicationPrefs;
import com.sollevel.conn.ShadowNamedWifiLock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** About and info screens: drawer -> about -> more info, legal; three corner taps open the debug menu. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowNamedWifiLock.class)
public class AboutScreensTest {

    /**
     * Shared application, used for string lookups and the preference singletons.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The corner point is x 10 and y height minus 5, so on the 1000x2000 layout used here a tap
     * lands at (10, 1995).
     */
    private static void tapCorner(AboutActivity about, View view, long downTime) {
        tap(about, view, downTime, 10, view.getHeight() - 5);
    }

    /**
     * Only an ACTION_UP event is built. Its down time is the given time and its event time is 50
     * ms later, with metaState 0.
     */
    private static void tap(AboutActivity about, View view, long downTime, float x, float y) {
        MotionEvent up = MotionEvent.obtain(downTime, downTime + 50, MotionEvent.ACTION_UP, x, y, 0);
        about.onTouch(view, up);
        // The event is returned to the MotionEvent pool once onTouch has used it.
        up.recycle();
    }

    @Test
    public void aboutLeadsToMoreInfoAndLegalAndThreeQuickCornerTapsOpenTheDebugScreen() {
        ApplicationPrefs.getInstance(app).setActivatedState(2);
        NetworksActivity home = Robolectric.buildActivity(NetworksActivity.class).setup().get();
        // Drawer.open gives the intent that the drawer option with this label starts from the home
        // screen.
        Intent toAbout = Drawer.open(home, app.getString(R.string.option_about));
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, toAbout).setup().visible().get();

        about.findViewById(R.id.more_info_btn).performClick();
        Intent toMoreInfo = shadowOf(about).getNextStartedActivity();
        assertEquals(MoreInfoActivity.class.getName(), toMoreInfo.getComponent().getClassName());
        // Building the started screen checks only that it gets through setup with this intent.
        Robolectric.buildActivity(MoreInfoActivity.class, toMoreInfo).setup();
        about.findViewById(R.id.btn_legal_information).performClick();
        Intent toLegal = shadowOf(about).getNextStartedActivity();
        assertEquals(LegalActivity.class.getName(), toLegal.getComponent().getClassName());
        Robolectric.buildActivity(LegalActivity.class, toLegal).setup();

        // The flag lives on App and lasts past earlier actions, so it is cleared so that only the
        // taps below can turn it on.
        App.SetDisplayDebugMenu(false);
        View scroll = about.findViewById(R.id.about_scroll_layout);
        // Without a layout the view's height is 0, and the corner y would be -5, outside the view.
        scroll.layout(0, 0, 1000, 2000);
        long t = SystemClock.uptimeMillis();
        // Three corner taps 200 ms apart, all within 400 ms of the first.
        tapCorner(about, scroll, t);
        tapCorner(about, scroll, t + 200);
        tapCorner(about, scroll, t + 400);
        // Runs any work the taps posted to the main looper before the flag is read.
        ShadowLooper.idleMainLooper();
        assertTrue(App.dislayDebugMenu());

        // The debug item is clicked through the shadow's menu; the flag set above is what makes it
        // available.
        shadowOf(about).clickMenuItem(R.id.action_debug);
        Intent toDebug = shadowOf(about).getNextStartedActivity();
        assertEquals(DebugActivity.class.getName(), toDebug.getComponent().getClassName());
        Robolectric.buildActivity(DebugActivity.class, toDebug).setup();
    }

    /**
     * The taps after the slow one and the middle tap still leave the flag off through t+800, and
     * only the corner tap at t+900 turns it on. So the tap at t+600 restarts the count, and the
     * tap at (500, 1000) does not add to it.
     */
    @Test
    public void aSlowCornerTapRestartsTheCountAndTapsElsewhereDoNotCount() {
        ApplicationPrefs.getInstance(app).setActivatedState(2);
        App.SetDisplayDebugMenu(false);
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        View scroll = about.findViewById(R.id.about_scroll_layout);
        // Gives the view the same 1000x2000 bounds as the first test, so the corner point is again
        // (10, 1995).
        scroll.layout(0, 0, 1000, 2000);
        long t = SystemClock.uptimeMillis();

        tapCorner(about, scroll, t);
        tapCorner(about, scroll, t + 600);          // 600 ms after the first: the count starts again
        tap(about, scroll, t + 650, 500, 1000);     // middle of the screen: not counted
        tapCorner(about, scroll, t + 700);
        tapCorner(about, scroll, t + 800);
        assertFalse(App.dislayDebugMenu());

        tapCorner(about, scroll, t + 900);
        assertTrue(App.dislayDebugMenu());
    }

    /**
     * Finds the HelpListFragment placed at android.R.id.content and scans its adapter for an item
     * equal to the label. It clicks that position and returns the intent the click started. A
     * missing label throws AssertionError naming it.
     */
    static Intent pickHelp(HelpActivity help, String label) {
        ListView list = ((HelpActivity.HelpListFragment) help.getSupportFragmentManager()
                .findFragmentById(android.R.id.content)).getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (label.equals(list.getAdapter().getItem(i))) {
                // The view is null; position and id are both the item's index.
                list.performItemClick(null, i, i);
                return shadowOf(help).getNextStartedActivity();
            }
        }
        throw new AssertionError("not in help: " + label);
    }

    @Test
    public void helpFromTheDrawerOpensTheCoachScreenAndThisBrandedBuildOffersNoTour() {
        ApplicationPrefs.getInstance(app).setActivatedState(2);
        NetworksActivity home = Robolectric.buildActivity(NetworksActivity.class).setup().get();
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class,
                Drawer.open(home, app.getString(R.string.option_help))).setup().get();

        // the package (com.lycadigital.lycawifi) is not in packages_ipass: branded, so no service overview (tour)
        assertFalse(MenuHelper.getInstance().getHelpMenuItems(app).contains(app.getString(R.string.help_service_overview)));
        // The interface-help entry is picked by its visible label, not by its position, so the
        // list order does not matter.
        Intent toCoach = pickHelp(help, app.getString(R.string.help_interface_help));
        assertEquals(CoachScreenActivity.class.getName(), toCoach.getComponent().getClassName());
        Robolectric.buildActivity(CoachScreenActivity.class, toCoach).setup();
    }
}
