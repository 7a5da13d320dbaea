package com.sollevel.auth.ixvirio;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.sollevel.activation.AuthMethod;
import com.sollevel.auth.AuthController;
import com.sollevel.auth.AuthTestSupport;
import com.sollevel.conn.AuthenticatorFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.server.WebStub;

/**
 * DS: a DS hotspot login runs through IxviRioHelper and the native library (its stand-in) and ends in a
 * DSAuthNotification; on a network that is already online the login is reported as done (50).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DSAuthenticatorTest {

    @Test
    public void loginOnAnOnlineNetworkIsReportedAsDone() throws Exception {
        Context context = AuthTestSupport.start();
        AuthTestSupport.Notifications notes = AuthTestSupport.listen();
        WebStub.setOnline(true);
        AuthController auth = AuthenticatorFactory.getAuthenticator(AuthMethod.DS, context);

        auth.login(null);

        assertTrue(AuthTestSupport.await(() -> notes.has(DSAuthNotification.class, 50), 20000));
    }
}
