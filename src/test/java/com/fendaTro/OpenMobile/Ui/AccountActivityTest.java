/*
 * Tests the account screen reached through settings, where new credentials are saved and then
 * checked online. verify installs the bundled profile and waits for activated state 2. It then
 * walks from home to settings to account, types the name with a fixed password, saves, and waits
 * until the progress message is replaced by the answer dialog. Accepted credentials are stored
 * before OK is tapped. Rejected ones are stored only after Cancel, on another thread, so that test
 * polls. The account controller is kept so that closeScreen can end the screen after each test.
 */
package com.fendaTro.OpenMobile.Ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.widget.EditText;

import com.lycadigital.lycawifi.R;
import com.sollevel.config.ApplicationPrefs;
import com.sollevel.config.UserPreferences;
import com.sollevel.conn.ShadowNamedWifiLock;
import com.sollevel.provision.ProvisionManager;
import com.sollevel.provision.ProvisionTestSupport;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** Account screen: settings -> account -> new credentials -> verified by the credentials-check stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowNamedWifiLock.class)
public class AccountActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Singleton preferences that the screen writes to, read back to check what was saved.
     */
    private final UserPreferences prefs = UserPreferences.getInstance(app);
    /**
     * Set inside verify; it stays null if a test fails before the screen is built, which
     * closeScreen checks for.
     */
    private ActivityController<AccountActivity> account;

    /**
     * The server is started once for the whole class, before any test builds a screen.
     */
    @BeforeClass
    public static void server() {
        stubs.server.StubServer.start();
    }

    /** The screen leaves as the system ends it, so its bus subscriptions do not reach the next test. */
    @After
    public void closeScreen() {
        if (account != null) {
            account.pause().stop().destroy();
        }
    }

    /** With the bundled profile (credentials check on) installed, enters the credentials and returns the answer's dialog. */
    private AlertDialog verify(String username) throws Exception {
        ProvisionManager.getInstance(app).loadFromBundle();
        // Waits up to 10 s for the profile load to reach activated state 2 before any screen is
        // built.
        assertTrue(ProvisionTestSupport.await(() -> ApplicationPrefs.getInstance(app).getAppActivatedState() == 2, 10000));
        NetworksActivity home = Robolectric.buildActivity(NetworksActivity.class).setup().get();
        SettingsPreferenceActivity settings = Robolectric.buildActivity(SettingsPreferenceActivity.class,
                Drawer.open(home, app.getString(R.string.settings))).setup().get();
        // SettingsScreensTest.intentTo supplies the intent that settings would start for
        // AccountActivity.
        account = Robolectric.buildActivity(AccountActivity.class, SettingsScreensTest.intentTo(settings, AccountActivity.class)).setup();
        ((EditText) account.get().findViewById(R.id.EditTextID)).setText(username);
        ((EditText) account.get().findViewById(R.id.EditTextPass)).setText("secret");
        account.get().findViewById(R.id.btnSave).performClick();
        // The progress dialog and the answer dialog are both found as the latest alert dialog.
        // Waiting until its message differs from the checking text means the answer has arrived.
        String checking = app.getString(R.string.check_credentials_online);
        assertTrue(ProvisionTestSupport.await(() -> !checking.contentEquals(
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()), 10000));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void acceptedCredentialsAreSavedAndOkClosesTheScreen() throws Exception {
        AlertDialog answer = verify("alice");

        // The positive message is a format string filled with the entity name resource.
        assertEquals(String.format(app.getString(R.string.check_credentials_positive),
                app.getString(com.bramevel.ui.R.string.entity_name)), shadowOf(answer).getMessage().toString());
        assertEquals("alice", prefs.getUserName());
        assertEquals("AUTHENTICATED", prefs.getAuthCheckResult());
        // Tapping OK is what ends the screen; isFinishing is polled because finishing may come
        // after the click returns.
        answer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(ProvisionTestSupport.await(account.get()::isFinishing, 5000));
    }

    @Test
    public void rejectedCredentialsAreKeptOnlyWhenTheUserCancelsAndThenMarkedIncorrect() throws Exception {
        AlertDialog answer = verify("rejected");

        assertEquals(app.getString(R.string.check_credentials_negative), shadowOf(answer).getMessage().toString());
        // Before the user answers, the rejected name must not have replaced the stored one.
        assertFalse("rejected".equals(prefs.getUserName()));
        answer.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(ProvisionTestSupport.await(account.get()::isFinishing, 5000));
        // the dialog's answer is handled on the notifications' executor
        assertTrue(ProvisionTestSupport.await(() -> "rejected".equals(prefs.getUserName()), 5000));
        // Read once the name has arrived, which shows that the cancel handling has run.
        assertTrue(prefs.areCredentialsIncorrect());
    }
}
