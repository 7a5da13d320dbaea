/*
 * Runs AuthorizationManager and the client id lookup of ApplicationPrefs against ProvisioningStub,
 * with the bundled profile installed in each setUp. The authorize helper stores credentials,
 * starts an authorization and polls until the result equals the expected state or ten seconds
 * pass. It then returns whatever result stands, so a mismatch shows up as the actual state in the
 * caller's assertion.
 */
package com.sollevel.provision;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.sollevel.config.ApplicationPrefs;
import com.sollevel.config.ConfigManager;
import com.sollevel.config.UserPreferences;
import com.sollevel.provision.AuthorizationManager.AuthorizationState;
import com.sollevel.util.DeviceInfo;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.server.ProvisioningStub;
import stubs.server.StubServer;

/**
 * The user's authorization after going online (AuthorizationManager against the
 * provisioning stand-in) and fetching the client id (ApplicationPrefs' client id handler).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AuthorizationAndClientIdTest {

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

    /** Runs one authorization of the given user; the result once it is the expected one or the time-out passed. */
    private AuthorizationState authorize(String user, String domain, AuthorizationState expected) throws Exception {
        UserPreferences prefs = UserPreferences.getInstance(context);
        prefs.setCredentials("STUB/", user, domain, true);
        prefs.setPassword("pw");
        AuthorizationManager am = AuthorizationManager.getInstance(context);
        am.doAuthorization();
        // The poll's own return value is ignored; after a time-out the current result is returned
        // and assertEquals reports it.
        ProvisionTestSupport.await(() -> am.getAuthorizationResult() == expected, 10000);
        return am.getAuthorizationResult();
    }

    @Test
    public void authorizedUserStaysAndRejectedUserIsRefused() throws Exception {
        assertEquals(AuthorizationState.Authorized, authorize("alice", "stub.example", AuthorizationState.Authorized));
        assertEquals(AuthorizationState.Rejected, authorize("rejectme", "stub.example", AuthorizationState.Rejected));
    }

    @Test
    public void authorizationAskingForAnotherProfileSwitchesToIt() throws Exception {
        assertEquals(AuthorizationState.AuthorizedSwitchProfile,
                authorize("carol", "partner.example", AuthorizationState.AuthorizedSwitchProfile));
        // The profile switch finishes after the authorization result, so the profile id is polled
        // on its own for up to 15 seconds.
        assertTrue(ProvisionTestSupport.await(
                () -> "3000".equals(ConfigManager.getInstance(context).getProfileID()), 15000));
    }

    @Test
    public void clientIdIsFetchedFromTheServerAndStored() throws Exception {
        ApplicationPrefs prefs = ApplicationPrefs.getInstance(context);
        String expected = ProvisioningStub.clientIdFor(DeviceInfo.getSecuredDeviceId(context));

        // This first call only starts the fetch, and its value is not checked; the stored id is
        // then polled until it matches the one the stub derives from the secured device id.
        prefs.getClientID();
        assertTrue(ProvisionTestSupport.await(() -> expected.equals(prefs.getClientID()), 10000));
    }
}
