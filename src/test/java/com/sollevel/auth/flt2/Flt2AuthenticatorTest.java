/*
 * Runs an FLT2 login the way a GisAuthRequest carries it: the AmIOn URL is fetched while the web
 * stub is offline, and that detection response, the credentials and the AmIOn list are handed to
 * the authenticator. The first test checks the FLT2 notification's code and redirection URL, and
 * that no GisAuthNotification with the same code was sent. The second test feeds a captcha
 * notification in directly, finds the launch broadcast it produces, and passes it to the app's
 * receiver to check the captcha browser that is started.
 */
package com.sollevel.auth.flt2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.sollevel.activation.AuthMethod;
import com.sollevel.auth.AuthController;
import com.sollevel.auth.AuthTestSupport;
import com.sollevel.auth.gis.GisAuthNotification;
import com.sollevel.auth.gis.GisAuthRequest;
import com.sollevel.conn.AuthenticatorFactory;
import com.sollevel.http2.HttpClientFactory;
import com.sollevel.http2.HttpHeaders;
import com.sollevel.http2.HttpResponse2;
import com.sollevel.util.AmIOnEntry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;

import stubs.server.PortalStub;
import stubs.server.StubServer;
import stubs.server.WebStub;

/**
 * FLT2: in-flight portal login as LoggingInState starts it (the detection response in a GisAuthRequest,
 * foreground info), reported as FLT2 notifications.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class Flt2AuthenticatorTest {

    private Context context;
    private AuthTestSupport.Notifications notes;

    @Before
    public void setUp() {
        context = AuthTestSupport.start();
        // Offline, the AmIOn request meets the portal page instead of the expected text; tearDown
        // turns it back on because WebStub state is static and shared by every test.
        WebStub.setOnline(false);
        notes = AuthTestSupport.listen();
    }

    @After
    public void tearDown() {
        WebStub.setOnline(true);
    }

    @Test
    public void portalLoginFromTheDetectionResponseIsReportedAsFlt2Success() throws Exception {
        HttpHeaders headers = new HttpHeaders();
        headers.addHeader("user-agent", "Flt2Test");
        // A real GET with a user-agent header; the same agent string is given to the AmIOnEntry
        // below.
        HttpResponse2 detection = new HttpClientFactory().getURLConnectionInstance().get(AuthTestSupport.AMION_URL, headers);
        // Precondition for the login: the detection body must hold the gateway's
        // WISPAccessGatewayParam message.
        assertTrue("the portal is in the way", detection.getResponseBody().contains("WISPAccessGatewayParam"));

        AuthController auth = AuthenticatorFactory.getAuthenticator(AuthMethod.FLT2, context);
        AuthTestSupport.prepare(auth, PortalStub.USER, PortalStub.PASSWORD, true);
        ((FLT2WebAuthenticator) auth).setForegroundInfo(true, true, true);
        ArrayList<AmIOnEntry> amIOn = new ArrayList<>();
        amIOn.add(new AmIOnEntry(AuthTestSupport.AMION_URL, WebStub.EXPECTED_TEXT, "Flt2Test"));
        // Arguments in order: network name, detection response, expected AmIOn text, user,
        // password and the AmIOn list.
        auth.login(new GisAuthRequest("SkyWifi", detection, WebStub.EXPECTED_TEXT, PortalStub.USER, PortalStub.PASSWORD, amIOn));

        assertTrue(AuthTestSupport.await(() -> notes.has(FLT2AuthNotification.class, 17050), 20000));
        assertEquals(StubServer.BASE_URL + "/portal/gis/welcome",
                notes.first(FLT2AuthNotification.class, 17050).getRedirectionUrl());
        // first returns null when no notification of that type and code was collected.
        assertTrue("no GIS notification reaches the connection manager", notes.first(GisAuthNotification.class, 17050) == null);
    }

    @Test
    public void captchaPageIsOpenedInTheAppsOwnCaptchaBrowser() throws Exception {
        Flt2Authenticator auth = (Flt2Authenticator) AuthenticatorFactory.getAuthenticator(AuthMethod.FLT2, context);
        // Here the third foreground flag is false, where the login test passes true.
        auth.setForegroundInfo(true, true, false);
        com.sollevel.auth.CaptchaNotification captcha =
                new com.sollevel.auth.CaptchaNotification(com.sollevel.auth.CaptchaNotification.CaptchaState.DisplayCaptcha);
        captcha.setCaptchaUrl(StubServer.BASE_URL + "/portal/cg/captcha?id=1");

        // The notification is pushed straight in; no login runs in this test.
        auth.notifyConnectionManager(captcha);

        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        android.content.Intent launch = null;
        // Scans every broadcast sent so far and keeps the last one with the captcha launch action.
        for (android.content.Intent sent : org.robolectric.Shadows.shadowOf(app).getBroadcastIntents()) {
            if (Flt2Authenticator.ACTION_LAUNCH_CAPTCHA.equals(sent.getAction())) {
                launch = sent;
            }
        }
        assertTrue("no captcha launch broadcast", launch != null);
        // the app's captcha launch receiver (manifest) takes it
        new com.renberen.notification.CaptchaLaunchReceiver().onReceive(app, launch);
        android.content.Intent page = org.robolectric.Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals("com.fendaTro.OpenMobile.Ui.CaptchaBrowserActivity", page.getComponent().getClassName());
        // The captcha URL has to reach the browser unchanged, query string included.
        assertEquals(StubServer.BASE_URL + "/portal/cg/captcha?id=1", page.getStringExtra("com.fendaTro.OpenMobile.CAPTCHAURL"));
    }
}
