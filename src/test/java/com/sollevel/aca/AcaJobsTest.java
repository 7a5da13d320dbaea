package com.sollevel.aca;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.sollevel.activation.CredentialType;
import com.sollevel.config.ApplicationPrefs;
import com.sollevel.config.UserPreferences;
import com.sollevel.provision.ProvisionTestSupport;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.server.StubServer;

/**
 * Job 7: the ACA registration check, credential check and credential migration against the
 * provisioning stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AcaJobsTest {

    private Context context;

    @BeforeClass
    public static void server() {
        StubServer.start();
    }

    @Before
    public void setUp() throws Exception {
        context = ProvisionTestSupport.start();
        ProvisionTestSupport.installBundle(context);
    }

    private void acaUser(String user) {
        UserPreferences prefs = UserPreferences.getInstance(context);
        prefs.setCredentials("", user, "stub.example", true);
        prefs.setPassword("pw");
        prefs.setDynamicCredData("ACAMigrated", user + "@stub.example", "secret", "token");
    }

    @Test
    public void registrationCheckSuspendsAndReinstatesTheDevice() throws Exception {
        ApplicationPrefs prefs = ApplicationPrefs.getInstance(context);
        AcaRegistrationManager registration = AcaRegistrationManager.getInstance(context);

        acaUser("suspendeduser");
        registration.doRegistrationCheck();
        assertTrue("suspended", ProvisionTestSupport.await(() -> prefs.getDeviceStatus() == 3, 10000));

        acaUser("registereduser");
        registration.doRegistrationCheck();
        assertTrue("registered", ProvisionTestSupport.await(() -> prefs.getDeviceStatus() == 1, 10000));
    }

    @Test
    public void migrationReplacesTheCredentialsWithAcaCredentials() throws Exception {
        UserPreferences prefs = UserPreferences.getInstance(context);
        prefs.setCredentials("", "dave", "stub.example", true);
        prefs.setPassword("pw");

        AcaMigrationManager.getInstance(context).sendAcaRequestStartEvent(AcaRequestType.AcaCredRequest, null);
        assertTrue("migrated", ProvisionTestSupport.await(
                () -> prefs.getCredType() == CredentialType.ACA_MIGRATED, 15000));
        assertTrue(prefs.getUserName().startsWith("aca_"));
        assertEquals("stub.example", prefs.getDomain());
    }

    @Test
    public void credentialCheckSendsTheDynamicPasswordAndReadsTheVerdict() throws Exception {
        acaUser("acauser");
        assertEquals("AUTHENTICATED", AcaCredentialCheck.getInstance(context).performAcaCredentialCheck());

        acaUser("rejectuser");
        assertEquals("REJECTED", AcaCredentialCheck.getInstance(context).performAcaCredentialCheck());
    }
}
