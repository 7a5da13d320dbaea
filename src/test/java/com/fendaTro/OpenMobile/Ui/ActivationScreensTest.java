/*
 * Tests the activation paths: the splash on the first open of the networks screen, the
 * deactivated-account route through the welcome screen to web activation, a provisioning link, a
 * numeric code with a wrong PIN, and replacing the profile from About. The screens start each
 * other by intent, so started drains the application's started-activity queue until the wanted
 * screen appears, and the test builds it from that intent. settle runs before each test and waits
 * for any data migration thread and any provisioning work to end, so no earlier start changes the
 * state a test sets.
 */
package com.fendaTro.OpenMobile.Ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.TextView;

import com.fendaTro.OpenMobile.Ui.aca.AcaCallbackHandler;
import com.lycadigital.lycawifi.R;
import com.sollevel.aca.AcaMigrationManager;
import com.sollevel.config.AcaPreference;
import com.sollevel.config.ApplicationPrefs;
import com.sollevel.config.ConfigManager;
import com.sollevel.conn.ShadowNamedWifiLock;
import com.sollevel.provision.ProvisionManager;
import com.sollevel.provision.ProvisionManager.ProvisionStatus;
import com.sollevel.provision.ProvisionTestSupport;
import com.sollevel.visibility.AppVisibilityHelper;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.EnumSet;

/** The splash on the first open of the networks screen, a deactivated account's welcome screen and its choices and activation with profile id and PIN against the provisioning stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowNamedWifiLock.class)
public class ActivationScreensTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Singleton app preferences for the activated state and the first-launch marker.
     */
    private final ApplicationPrefs prefs = ApplicationPrefs.getInstance(app);

    /**
     * The server is started once for the class, before settle or any test runs.
     */
    @BeforeClass
    public static void server() {
        stubs.server.StubServer.start();
    }

    /** Waits for the app to start the given screen (other starts are skipped) and returns its intent. */
    private Intent started(Class<?> screen) throws Exception {
        // A one-element array lets the lambda store the match, since a lambda can only capture
        // effectively final locals.
        Intent[] found = new Intent[1];
        ProvisionTestSupport.await(() -> {
            Intent next;
            // Each start that is not the wanted screen is taken off the queue and dropped. Starts
            // after the match are left for later calls.
            while (found[0] == null && (next = shadowOf(app).getNextStartedActivity()) != null) {
                if (next.getComponent() != null && next.getComponent().getClassName().equals(screen.getName())) {
                    found[0] = next;
                }
            }
            return found[0] != null;
        }, 15000);
        assertNotNull("not started: " + screen.getSimpleName(), found[0]);
        return found[0];
    }

    /** Lets the work the app's start began (the data migration of a fresh install, then its update) end first. */
    @Before
    public void settle() throws Exception {
        for (Thread work : Thread.getAllStackTraces().keySet()) {
            // Each thread with this name is joined for up to 15 s; if no such thread is running,
            // nothing is waited on.
            if (work.getName().equals("OM.DataMigration.loadFromBundle")) {
                work.join(15000);
            }
        }
        // Provisioning counts as busy in any of these three statuses; the wait ends when the last
        // status is none of them, or after 15 s.
        EnumSet<ProvisionStatus> busy = EnumSet.of(ProvisionStatus.STATUS_PROVISION_IN_PROGRESS,
                ProvisionStatus.STATUS_CONFIGURATION_IN_PROGRESS, ProvisionStatus.STATUS_UPDATE_IN_PROGRESS);
        ProvisionTestSupport.await(() -> !busy.contains(ProvisionManager.getInstance(app).getLastProvisionStatus()), 15000);
    }

    /** Types into a field through its input connection, as the keyboard does; a field that takes no typing has none. */
    private static void type(TextView field, String text) {
        field.requestFocus();
        // A field that is not editable gives no input connection, and the assertion then names it
        // by its resource entry name.
        InputConnection keyboard = field.onCreateInputConnection(new EditorInfo());
        assertNotNull("cannot type into " + field.getResources().getResourceEntryName(field.getId()), keyboard);
        // A new cursor position of 1 puts the cursor after the committed text, as typing would.
        keyboard.commitText(text, 1);
    }

    @Test
    public void firstOpenOfTheNetworksScreenShowsTheSplashUntilTheBundledProfileIsInButANotificationsOpenDoesNot() throws Exception {
        prefs.setFirstLaunchDone();
        // a notification's tap (its intent carries the suppress extra) opens the networks screen without the splash
        Robolectric.buildActivity(NetworksActivity.class, new Intent(app, NetworksActivity.class)
                .putExtra("com.fendaTro.OpenMobile.EXTRA_SUPPRESS_SPLASH", true)).setup();
        // Every screen started so far is taken off the queue, and none may be the splash.
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
            assertFalse(String.valueOf(next.getComponent()).contains(SplashActivity.class.getName()));
        }

        // StartActivity leads to the networks screen, which in turn starts the splash; each is
        // built from the intent the previous one started.
        Robolectric.buildActivity(StartActivity.class).setup();
        Robolectric.buildActivity(NetworksActivity.class, started(NetworksActivity.class)).setup();
        Robolectric.buildActivity(SplashActivity.class, started(SplashActivity.class)).setup();
        // the bundled profile loads as on a fresh install's start (here on this thread, so each step shows in turn)
        prefs.setLastBundleExtracted("");
        ProvisionManager.getInstance(app).loadFromBundle();
        // Runs the queued work of the load on this thread so that the configuring dialog is shown
        // before it is checked.
        ProvisionTestSupport.idle();

        assertEquals(app.getString(R.string.client_configure_msg), shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        // The networks screen is started again with CLEAR_TOP, which removes the splash above the
        // existing networks screen.
        assertTrue((started(NetworksActivity.class).getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void deactivatedAccountLeadsThroughTheWelcomeScreenToWebActivation() throws Exception {
        // the engine: the ACA server suspended the user of a deactivated client
        prefs.setActivatedState(0);
        AcaPreference.setAcaUIState(app, AcaMigrationManager.AcaUiState.DEACTIVATED.ordinal());
        AppVisibilityHelper.setActivityVisibilityState(true);
        Robolectric.buildActivity(NetworksActivity.class).setup();
        // The handler is called directly with the deactivated state and visibility already set
        // above.
        new AcaCallbackHandler(app).handleUserSuspendedInDeactivated();

        AcaDeactivatedActivity deactivated = Robolectric.buildActivity(AcaDeactivatedActivity.class,
                started(AcaDeactivatedActivity.class)).setup().get();
        deactivated.findViewById(R.id.btn_help_activate).performClick();
        WelcomeActivityEx welcome = Robolectric.buildActivity(WelcomeActivityEx.class, started(WelcomeActivityEx.class)).setup().get();
        welcome.findViewById(R.id.btn_activateEmail).performClick();

        Intent web = started(ActivationBrowser.class);
        assertEquals(ConfigManager.getInstance(app).getActivationServerURL(), web.getStringExtra("ACTIVATION_URL"));
    }

    @Test
    public void provisioningLinkActivatesItsProfileWithItsPinAndRoutesToTheStart() throws Exception {
        prefs.setFirstLaunchDone();
        // The link carries profile id 2000 and PIN 4321 as query parameters.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("clientx://provision?pid=2000&pin=4321"));
        // The component is set from the manifest's resolution of the link, so the assert checks
        // that the link's filter leads to ActivationActivity.
        link.setComponent(app.getPackageManager().resolveActivity(link, 0).getComponentInfo().getComponentName());
        assertEquals(ActivationActivity.class.getName(), link.getComponent().getClassName());

        Robolectric.buildActivity(ActivationActivity.class, link).setup();

        started(StartActivity.class);
        // Both the activated state and the stored profile id are checked after the start screen
        // appears.
        assertEquals(2, prefs.getAppActivatedState());
        assertEquals("2000", ConfigManager.getInstance(app).getProfileID());
    }

    @Test
    public void numericCodeOpensTheProfileScreenWhereAWrongPinGivesItsDialog() throws Exception {
        prefs.setFirstLaunchDone();
        ActivationCodeVerificationActivity code = Robolectric.buildActivity(ActivationCodeVerificationActivity.class).setup().get();
        ((TextView) code.findViewById(R.id.profileid_activationcode_edit)).setText("2000");
        code.findViewById(R.id.btnVerifyNow).performClick();
        String needsPin = app.getString(R.string.profile_id_require_more_info);
        assertTrue(ProvisionTestSupport.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && needsPin.contentEquals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()), 5000));
        // Confirming the dialog is what starts the profile screen with the id filled in.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        Intent toProfile = started(ActivationActivity.class);
        ActivationActivity activation = Robolectric.buildActivity(ActivationActivity.class, toProfile).setup().get();
        assertEquals("2000", ((TextView) activation.findViewById(R.id.profileid_edit)).getText().toString());
        // The PIN is typed through the input connection rather than set, so the field's typing
        // handling runs.
        type(activation.findViewById(R.id.pin_edit), "0000");
        activation.findViewById(R.id.btnOk).performClick();

        // The wrong PIN 0000 must end, within 15 s, in the invalid PIN dialog.
        String wrongPin = app.getString(R.string.invalid_Profile_Pin);
        assertTrue(ProvisionTestSupport.await(() -> wrongPin.contentEquals(
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()), 15000));
    }

    @Test
    public void replacingTheProfileFromAboutActivatesTheTypedProfileIdAndPin() throws Exception {
        ProvisionManager.getInstance(app).loadFromBundle();
        // The bundled profile must be active before About can offer a replacement.
        assertTrue(ProvisionTestSupport.await(() -> prefs.getAppActivatedState() == 2, 15000));
        NetworksActivity home = Robolectric.buildActivity(NetworksActivity.class).setup().get();
        ActivityController<AboutActivity> about = Robolectric.buildActivity(AboutActivity.class,
                Drawer.open(home, app.getString(R.string.option_about))).setup();
        about.get().findViewById(R.id.btn_replace_profile).performClick();
        String replace = app.getString(R.string.moreinfo_replace_warning_message);
        assertTrue(ProvisionTestSupport.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && replace.contentEquals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()), 5000));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // the activation screen comes on top: About is left, so its update alerts stay out of later tests
        about.pause().stop();

        ActivationActivity activation = Robolectric.buildActivity(ActivationActivity.class,
                started(ActivationActivity.class)).setup().get();
        // OK stays disabled until both the profile id and the PIN have been typed.
        assertFalse(activation.findViewById(R.id.btnOk).isEnabled());
        type(activation.findViewById(R.id.profileid_edit), "2000");
        type(activation.findViewById(R.id.pin_edit), "4321");
        assertTrue(activation.findViewById(R.id.btnOk).isEnabled());
        activation.findViewById(R.id.btnOk).performClick();

        // The wait ends only when the new profile id is stored and the activated state is 2 again.
        assertTrue(ProvisionTestSupport.await(() -> "2000".equals(ConfigManager.getInstance(app).getProfileID())
                && prefs.getAppActivatedState() == 2, 15000));
    }
}
