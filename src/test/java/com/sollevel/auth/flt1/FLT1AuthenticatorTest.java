/*
 * Runs FLT1 logins whose activate and state Api entries point at the stub server's /portal/flt1
 * paths, then waits for the FLT1AuthNotification code each case expects. The device query
 * parameter differs per test (d1, d2, d3); the first test logs in twice with d1 and expects a
 * different code the second time, so the server's answer depends on what that device did before.
 */
package com.sollevel.auth.flt1;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.sollevel.activation.AuthMethod;
import com.sollevel.auth.AuthController;
import com.sollevel.auth.AuthTestSupport;
import com.sollevel.conn.AuthenticatorFactory;
import com.sollevel.inflight.AuthServiceConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.server.PortalStub;
import stubs.server.StubServer;

/**
 * FLT1: in-flight device activation against the auth-service stand-in, and its rules (already active,
 * refused credentials).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FLT1AuthenticatorTest {

    private Context context;
    private AuthTestSupport.Notifications notes;

    @Before
    public void setUp() {
        context = AuthTestSupport.start();
        notes = AuthTestSupport.listen();
    }

    /**
     * Builds an Api whose url is BASE_URL/portal/flt1/<path>?device=<device>; api("activate",
     * "d1") gives .../portal/flt1/activate?device=d1. The retry interval is set to 1.
     */
    private static AuthServiceConfig.Api api(String path, String device) {
        AuthServiceConfig.Api api = new AuthServiceConfig.Api();
        api.url = StubServer.BASE_URL + "/portal/flt1/" + path + "?device=" + device;
        api.userAgent = "FLT1-test";
        api.retryInterval = 1;
        return api;
    }

    @Test
    public void deviceIsActivatedThenReportedAlreadyActive() throws Exception {
        // Taken from the factory, unlike the other tests, which construct and initialize the
        // authenticator themselves.
        AuthController auth = AuthenticatorFactory.getAuthenticator(AuthMethod.FLT1, context);
        auth.setUserCreds(PortalStub.USER, PortalStub.PASSWORD, false);

        auth.login(new FLT1LoginRequest(api("activate", "d1"), api("state", "d1")));
        assertTrue(AuthTestSupport.await(() -> notes.has(FLT1AuthNotification.class, 26050), 10000));

        // Same device, same requests: the test now expects 26000 instead of 26050.
        auth.login(new FLT1LoginRequest(api("activate", "d1"), api("state", "d1")));
        assertTrue(AuthTestSupport.await(() -> notes.has(FLT1AuthNotification.class, 26000), 10000));
    }

    @Test
    public void refusedCredentialsGiveTheRejectCode() throws Exception {
        FLT1Authenticator auth = new FLT1Authenticator(context);
        auth.initialize();
        auth.setUserCreds(PortalStub.USER, "wrong", true);

        auth.login(new FLT1LoginRequest(api("activate", "d2"), api("state", "d2")));

        assertTrue(AuthTestSupport.await(() -> notes.has(FLT1AuthNotification.class, 26005), 10000));
        // The code of a good activation must not show up alongside the reject code.
        assertFalse(notes.has(FLT1AuthNotification.class, 26050));
    }

    @Test
    public void missingActivateUrlEndsAtOnce() throws Exception {
        FLT1Authenticator auth = new FLT1Authenticator(context);
        auth.initialize();

        // A null activate Api is expected to end the login quickly, within 2 seconds.
        auth.login(new FLT1LoginRequest(null, api("state", "d3")));

        assertTrue(AuthTestSupport.await(() -> notes.has(FLT1AuthNotification.class, 26003), 2000));
    }
}
