/*
 * Walks from the networks screen through the drawer into the settings preference screens, and
 * checks that each change is saved in the prefs singletons and announced on EventCenter. Each test
 * marks the app activated and subscribes collecting listeners to the event types it expects. It
 * then builds every screen from the intent the previous screen offers and makes the change through
 * the listener or button the user would reach. intentTo finds a child screen's intent on a
 * PreferenceActivity, so navigation follows the real preference tree rather than hand-built
 * intents.
 */
package com.fendaTro.OpenMobile.Ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TextView;

import com.lycadigital.lycawifi.R;
import com.sollevel.bus.EventCenter;
import com.sollevel.config.ApplicationPrefs;
import com.sollevel.config.UserPreferences;
import com.sollevel.conn.ShadowNamedWifiLock;
import com.sollevel.events.OMManualNetworkChangeEvent;
import com.sollevel.events.OMPreferenceCheckedEvent;
import com.sollevel.events.OMWiFiNetworkExclusiveChangeEvent;
import com.sollevel.subscriber.EventSubscriber;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/** Settings: drawer -> settings -> notifications, saved as prefs and announced. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowNamedWifiLock.class)
public class SettingsScreensTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Scans only the top-level preferences and returns the first whose intent names the target
     * class as its component; entries that carry an intent are expected to name a component
     * explicitly. If no entry matches, the test fails with the target's simple name.
     */
    static Intent intentTo(PreferenceActivity screen, Class<?> target) {
        PreferenceScreen root = screen.getPreferenceScreen();
        for (int i = 0; i < root.getPreferenceCount(); i++) {
            Intent intent = root.getPreference(i).getIntent();
            if (intent != null && target.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        throw new AssertionError("no entry for " + target.getSimpleName());
    }

    @Test
    public void removingAnExcludedNetworkReachedThroughConnectionSettingsAnnouncesItAndTheNewList() {
        ApplicationPrefs prefs = ApplicationPrefs.getInstance(app);
        prefs.setActivatedState(2);
        // Two entries seed the exclusion list, so the table starts with two rows and removing one
        // can be told apart from clearing it.
        prefs.appendExclusiveNetworkEx("Airport Free");
        prefs.appendExclusiveNetworkEx("Hotel Lobby");
        final List<OMWiFiNetworkExclusiveChangeEvent> changes = new ArrayList<>();
        final List<OMManualNetworkChangeEvent> lists = new ArrayList<>();
        // Subscribers are registered before any screen is built so no announcement is missed; they
        // only append, leaving the counts to the asserts.
        EventCenter.getInstance().subscribe(OMWiFiNetworkExclusiveChangeEvent.class, new EventSubscriber<OMWiFiNetworkExclusiveChangeEvent>() {
            @Override
            public void onEvent(OMWiFiNetworkExclusiveChangeEvent event) {
                changes.add(event);
            }
        });
        EventCenter.getInstance().subscribe(OMManualNetworkChangeEvent.class, new EventSubscriber<OMManualNetworkChangeEvent>() {
            @Override
            public void onEvent(OMManualNetworkChangeEvent event) {
                lists.add(event);
            }
        });
        NetworksActivity home = Robolectric.buildActivity(NetworksActivity.class).setup().get();
        SettingsPreferenceActivity settings = Robolectric.buildActivity(SettingsPreferenceActivity.class,
                Drawer.open(home, app.getString(R.string.settings))).setup().get();
        ConnectionPreferenceActivity connection = Robolectric.buildActivity(ConnectionPreferenceActivity.class,
                intentTo(settings, ConnectionPreferenceActivity.class)).setup().get();
        ExcludeNetListActivity excluded = Robolectric.buildActivity(ExcludeNetListActivity.class,
                intentTo(connection, ExcludeNetListActivity.class)).setup().get();
        TableLayout list = (TableLayout) excluded.findViewById(R.id.tbllayout1);
        assertEquals(2, list.getChildCount());

        // The row is found by its label rather than by position, so the table's order is not
        // assumed; if several rows matched, the last would win.
        View row = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = (TextView) list.getChildAt(i).findViewById(R.id.text1);
            if ("Airport Free".contentEquals(name.getText())) {
                row = list.getChildAt(i);
            }
        }
        row.findViewById(R.id.button1).performClick();
        // Idling the main looper runs anything the click posted there, so the table, prefs and
        // events below are checked in their settled state.
        ShadowLooper.idleMainLooper();

        assertEquals(1, list.getChildCount());
        assertFalse(prefs.retrieveExclusiveNetworksEx().contains("Airport Free"));
        // Removing one entry must announce exactly one change, for that SSID with exclusive off,
        // and exactly one list event.
        assertEquals(1, changes.size());
        assertEquals("Airport Free", changes.get(0).getSsid());
        assertFalse(changes.get(0).isExclusiveOn());
        assertEquals(1, lists.size());
    }

    @Test
    public void turningAllNotificationsOffSavesItLocksTheImportantSwitchOpenAndAnnouncesIt() {
        ApplicationPrefs.getInstance(app).setActivatedState(2);
        final List<OMPreferenceCheckedEvent> events = new ArrayList<>();
        EventCenter.getInstance().subscribe(OMPreferenceCheckedEvent.class, new EventSubscriber<OMPreferenceCheckedEvent>() {
            @Override
            public void onEvent(OMPreferenceCheckedEvent event) {
                events.add(event);
            }
        });
        NetworksActivity home = Robolectric.buildActivity(NetworksActivity.class).setup().get();
        Intent toSettings = Drawer.open(home, app.getString(R.string.settings));
        SettingsPreferenceActivity settings = Robolectric.buildActivity(SettingsPreferenceActivity.class, toSettings).setup().get();

        Intent toNotifications = intentTo(settings, NotificationPreferenceActivity.class);
        NotificationPreferenceActivity notifications =
                Robolectric.buildActivity(NotificationPreferenceActivity.class, toNotifications).setup().get();
        SwitchPreference all = (SwitchPreference) notifications.findPreference("show_all");
        SwitchPreference important = (SwitchPreference) notifications.findPreference("show_important");
        // At the start all notifications are on and the important-only switch is disabled; turning
        // all off must enable it.
        assertTrue(all.isChecked());
        assertFalse(important.isEnabled());

        // Invokes the switch's change listener with false, as the preference framework does on a
        // toggle; a true return means the listener accepts the new value.
        assertTrue(all.getOnPreferenceChangeListener().onPreferenceChange(all, false));
        ShadowLooper.idleMainLooper();

        UserPreferences prefs = UserPreferences.getInstance(app);
        assertFalse(prefs.isAllNotificationsEnabled());
        assertTrue(important.isEnabled());
        assertEquals(1, events.size());
        assertEquals(OMPreferenceCheckedEvent.PreferenceType.NOTIFICATIONS, events.get(0).getPreferenceType());
        assertFalse(events.get(0).isEnabled());
    }

    @Test
    public void usageTrackingAsksForUsageAccessThenForThePhoneStateAndShowsOnOnceBothAreGranted() {
        ApplicationPrefs.getInstance(app).setActivatedState(2);
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // Usage access is an app-op, so it is set to MODE_IGNORED through AppOpsManager in
        // addition to denying both runtime permissions.
        appOps.setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), app.getPackageName(), AppOpsManager.MODE_IGNORED);
        shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.PACKAGE_USAGE_STATS);
        NetworksActivity home = Robolectric.buildActivity(NetworksActivity.class).setup().get();
        SettingsPreferenceActivity settings = Robolectric.buildActivity(SettingsPreferenceActivity.class,
                Drawer.open(home, app.getString(R.string.settings))).setup().get();
        SwitchPreference usage = (SwitchPreference) settings.findPreference("usage_pref");
        assertFalse(usage.isChecked());

        // Turning the switch on first shows an explanation dialog, whose positive button leads to
        // the usage-access settings screen.
        usage.getOnPreferenceChangeListener().onPreferenceChange(usage, true);
        AlertDialog usageDialog = ShadowAlertDialog.getLatestAlertDialog();
        usageDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        ShadowActivity.IntentForResult usageAccess = shadowOf(settings).getNextStartedActivityForResult();
        // Drains the queue of started activities until the usage-access settings request; if it
        // was never started the loop ends on null and the assert fails.
        while (usageAccess != null && !Settings.ACTION_USAGE_ACCESS_SETTINGS.equals(usageAccess.intent.getAction())) {
            usageAccess = shadowOf(settings).getNextStartedActivityForResult();  // (earlier plain starts are listed too)
        }
        assertNotNull(usageAccess);

        // the user grants usage access and comes back: next comes the phone state prompt
        appOps.setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // Delivering RESULT_OK for that same intent, with the app-op now allowed, returns to the
        // screen and must raise the phone-state explanation.
        shadowOf(settings).receiveResult(usageAccess.intent, Activity.RESULT_OK, null);
        AlertDialog phoneDialog = ShadowAlertDialog.getLatestAlertDialog();
        // assertNotSame proves a second dialog was shown rather than the first one still being the
        // latest.
        assertNotSame(usageDialog, phoneDialog);
        phoneDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The phone-state prompt's positive answer must request READ_PHONE_STATE first; its
        // request code and permission array are reused below.
        ShadowActivity.PermissionsRequest request = shadowOf(settings).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_PHONE_STATE, request.requestedPermissions[0]);

        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // The permission is granted before the result is delivered, so any check inside the
        // callback sees it granted; only after both grants does the switch show on.
        settings.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(usage.isChecked());
    }
}
