/*
 * Runs the ACA jobs end to end against StubServer: the registration check, credential migration,
 * dynamic-password credential check, e-mail verification and the reissue after failed logins. Each
 * test starts from ProvisionTestSupport.start, usually installs the provisioning bundle and seeds
 * UserPreferences for a user whose name selects the reply. It then triggers the job and polls
 * preferences or the migration state machine with ProvisionTestSupport.await until the expected
 * state appears. The jobs are reached through getInstance singletons, so each test writes the
 * credentials it needs before acting.
 */
package com.sollevel.aca;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.sollevel.aca.AcaMigrationManager.AcaMigrationResponse;
import com.sollevel.aca.AcaMigrationManager.AcaUiState;
import com.sollevel.activation.ConnectionSource;
import com.sollevel.activation.ConnectionStatus;
import com.sollevel.activation.CredentialType;
import com.sollevel.bus.EventCenter;
import com.sollevel.config.AcaPreference;
import com.sollevel.config.ApplicationPrefs;
import com.sollevel.config.UserPreferences;
import com.sollevel.conn.wlan.WifiNetwork;
import com.sollevel.events.OMConnectionProgressEvent;
import com.sollevel.provision.ProvisionTestSupport;
import com.sollevel.statemachine.StateMachine;
import com.sollevel.util.OmLogger;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

import stubs.server.StubServer;

/**
 * The ACA registration check, credential check, credential migration, e-mail verification and
 * reissue against the provisioning stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AcaJobsTest {

    private Context context;

    @BeforeClass
    public static void server() {
        // Started once for the class, so every test talks to the same server.
        StubServer.start();
    }

    @Before
    public void setUp() throws Exception {
        // Supplies the context each test uses; the bundle is installed separately, only in the
        // tests that need it.
        context = ProvisionTestSupport.start();
    }

    private void acaUser(String user) {
        UserPreferences prefs = UserPreferences.getInstance(context);
        prefs.setCredentials("", user, "stub.example", true);
        prefs.setPassword("pw");
        prefs.setDynamicCredData("ACAMigrated", user + "@stub.example", "secret", "token");
    }

    @Test
    public void registrationCheckSuspendsAndReinstatesTheDevice() throws Exception {
        ProvisionTestSupport.installBundle(context);
        ApplicationPrefs prefs = ApplicationPrefs.getInstance(context);
        AcaRegistrationManager registration = AcaRegistrationManager.getInstance(context);

        acaUser("suspendeduser");
        // doRegistrationCheck returns before the answer is stored, so the status is polled for up
        // to ten seconds.
        registration.doRegistrationCheck();
        assertTrue("suspended", ProvisionTestSupport.await(() -> prefs.getDeviceStatus() == 3, 10000));

        // Same singleton with a new user: the second check must overwrite the status the first one
        // left.
        acaUser("registereduser");
        registration.doRegistrationCheck();
        assertTrue("registered", ProvisionTestSupport.await(() -> prefs.getDeviceStatus() == 1, 10000));
    }

    @Test
    public void migrationReplacesTheCredentialsWithAcaCredentials() throws Exception {
        ProvisionTestSupport.installBundle(context);
        UserPreferences prefs = UserPreferences.getInstance(context);
        prefs.setCredentials("", "dave", "stub.example", true);
        prefs.setPassword("pw");

        // Starts the migration with no extra data; it completes asynchronously, so the result is
        // polled below.
        AcaMigrationManager.getInstance(context).sendAcaRequestStartEvent(AcaRequestType.AcaCredRequest, null);
        // The reply carries the device's registration status too.
        ApplicationPrefs app = ApplicationPrefs.getInstance(context);
        assertTrue("migrated", ProvisionTestSupport.await(
                () -> prefs.getCredType() == CredentialType.ACA_MIGRATED && app.getDeviceStatus() == 1, 15000));
        // The issued user name carries the aca_ prefix, while the domain stays the one set above.
        assertTrue(prefs.getUserName().startsWith("aca_"));
        assertEquals("stub.example", prefs.getDomain());
    }

    @Test
    public void credentialCheckSendsTheDynamicPasswordAndReadsTheVerdict() throws Exception {
        ProvisionTestSupport.installBundle(context);
        acaUser("acauser");
        // performAcaCredentialCheck returns its verdict as a string directly, so no polling is
        // needed here.
        assertEquals("AUTHENTICATED", AcaCredentialCheck.getInstance(context).performAcaCredentialCheck());

        acaUser("rejectuser");
        assertEquals("REJECTED", AcaCredentialCheck.getInstance(context).performAcaCredentialCheck());
    }

    @Test
    public void emailVerificationAsksForTheCompanyAddressAndSendsTheOneEntered() throws Exception {
        // A client that is not activated: the emailRequired answer has nothing to deactivate (an activated
        // client is deactivated and the app restarted, which a test cannot do).
        assertEquals(0, ApplicationPrefs.getInstance(context).getAppActivatedState());
        OmLogger.createInstance(context, false); // as SmartConnectSdk.initialize does: the answer collects logs
        UserPreferences prefs = UserPreferences.getInstance(context);
        prefs.setCredentials("", "noemailuser", "stub.example", true);
        prefs.setPassword("pw");
        AcaMigrationManager aca = AcaMigrationManager.getInstance(context);
        // The migration state machine is read directly; here, a return to its initial state is
        // taken as the end of a request cycle.
        StateMachine machine = aca.stateMachine;

        aca.sendAcaRequestStartEvent(AcaRequestType.AcaCredRequest, null);
        assertTrue("email required", ProvisionTestSupport.await(() -> machine.getCurrentState() == machine.getInitialState()
                && AcaPreference.getAcaUIState(context) == AcaUiState.EMAIL_VERIFICATION_START.ordinal(), 15000));
        // The answer also lists the domains an address may belong to, stored in AcaPreference in
        // the order given.
        assertEquals(Arrays.asList("stub.example", "partner.example"), AcaPreference.getAcaDomainList(context));

        // The address the e-mail screen sends: one of another company, then one of the listed domains.
        EventCenter.getInstance().broadcast(new OMAcaEmailAddressProvidedEvent("dave@elsewhere.example"));
        // An address outside both listed domains must produce INVALID_EMAIL_COMPANY_NOT_FOUND and
        // bring the machine back to its initial state, ready for a second address.
        assertTrue("company not found", ProvisionTestSupport.await(() -> machine.getCurrentState() == machine.getInitialState()
                && aca.getLastAcaSendEmailResponse() == AcaMigrationResponse.INVALID_EMAIL_COMPANY_NOT_FOUND, 15000));
        // partner.example is the second listed domain, so this address is accepted and the UI
        // state moves to EMAIL_VERIFIED.
        EventCenter.getInstance().broadcast(new OMAcaEmailAddressProvidedEvent("dave@partner.example"));
        assertTrue("email sent", ProvisionTestSupport.await(
                () -> aca.getLastAcaSendEmailResponse() == AcaMigrationResponse.EMAIL_SENT, 15000));
        assertEquals(AcaUiState.EMAIL_VERIFIED.ordinal(), AcaPreference.getAcaUIState(context));
    }

    /**
     * Broadcasts a progress event for one fixed open network; only status, code and bssid vary,
     * and distinct bssids are what getUniqueBssidCount counts.
     */
    private static void progress(ConnectionStatus status, int code, String bssid) {
        WifiNetwork network = new WifiNetwork("StubHotspot", bssid, "[ESS]", -50, 2437, "Open");
        EventCenter.getInstance().broadcast(new OMConnectionProgressEvent(status, network, ConnectionSource.AUTO_CONN,
                code, null, null, null, null));
    }

    @Test
    public void rejectedCredentialCheckAfterFailedLoginsGetsTheCredentialsReissued() throws Exception {
        ProvisionTestSupport.installBundle(context);
        acaUser("rejectuser");
        UserPreferences prefs = UserPreferences.getInstance(context);
        ApplicationPrefs app = ApplicationPrefs.getInstance(context);
        // As the app's start makes them.
        AcaController.getInstance(context);
        // Created before any event is broadcast, as the app's start does, so both can react to the
        // events below.
        AcaMigrationManager.getInstance(context);

        // Dynamic-password logins refused on four access points, then a connection.
        for (int i = 0; i < 4; i++) {
            // Four distinct bssids, aa:bb:cc:dd:ee:00 to :03, bring the unique count under code
            // 17505 to four.
            progress(ConnectionStatus.LOGIN_FAILED, 17505, "aa:bb:cc:dd:ee:0" + i);
        }
        // Delivers the queued bus events before the count is read.
        ProvisionTestSupport.idle();
        assertEquals(4, app.getUniqueBssidCount(17505));
        // The connection after the failures is what leads, for rejectuser, to the reissue awaited
        // below.
        progress(ConnectionStatus.CONNECTED, 0, "aa:bb:cc:dd:ee:10");

        // The reissue counts as done once the name has the aca_ prefix and the failure count is
        // back to zero.
        assertTrue("reissued", ProvisionTestSupport.await(() -> prefs.getUserName().startsWith("aca_")
                && app.getUniqueBssidCount(17505) == 0, 15000));
        assertEquals(CredentialType.ACA_MIGRATED, prefs.getCredType());
        // The reissued credentials must pass the same check that rejected the old ones.
        assertEquals("AUTHENTICATED", AcaCredentialCheck.getInstance(context).performAcaCredentialCheck());
    }
}
