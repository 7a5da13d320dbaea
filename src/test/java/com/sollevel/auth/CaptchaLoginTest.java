/*
 * Runs two captcha login flows, CgAuthenticator and GcAuthenticator, against PortalStub through
 * the shared helper loginThroughCaptcha. The helper points WebStub's portal location at the flow's
 * path, logs in and waits for a DisplayCaptcha notification. It then submits the captcha form with
 * Jsoup and waits for a GisAuthNotification with code 17050 and a CaptchaSuccess notification.
 * setUp turns WebStub offline before each login; tearDown uninitializes the authenticator and
 * restores the default portal location and the online state.
 */
package com.sollevel.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.sollevel.auth.cg.CgAuthenticator;
import com.sollevel.auth.gc.GcAuthenticator;
import com.sollevel.auth.gis.GisAuthNotification;
import com.sollevel.auth.gis.GisAuthenticator;

import org.jsoup.Jsoup;
import org.jsoup.nodes.FormElement;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.server.PortalStub;
import stubs.server.StubServer;
import stubs.server.WebStub;

/**
 * Captcha before the login (CG) and captcha inside the login (GC) against the portal stand-in: the captcha
 * page is announced, the user solves it, the login then succeeds.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CaptchaLoginTest {

    private Context context;
    private AuthTestSupport.Notifications notes;
    /**
     * Kept in a field so tearDown can uninitialize whichever authenticator the test created.
     */
    private GisAuthenticator auth;

    @Before
    public void setUp() {
        context = AuthTestSupport.start();
        WebStub.setOnline(false);
        notes = AuthTestSupport.listen();
    }

    @After
    public void tearDown() {
        if (auth != null) {
            auth.uninitialize();
        }
        // Reset here because loginThroughCaptcha changes it for each flow.
        WebStub.setPortalLocation(StubServer.BASE_URL + "/portal/");
        WebStub.setOnline(true);
    }

    /** The login behind the portal at the path: the captcha page is announced, the user solves it, success. */
    private void loginThroughCaptcha(GisAuthenticator authenticator, String portal, long timeoutMs) throws Exception {
        WebStub.setPortalLocation(StubServer.BASE_URL + portal);
        auth = authenticator;
        // true permits plain http, which every StubServer URL uses.
        AuthTestSupport.prepare(auth, PortalStub.USER, PortalStub.PASSWORD, true);
        auth.initialize();
        auth.login(null);

        // Allows up to twenty seconds for the captcha page to be announced; the per-flow timeout
        // applies only to the wait after solving.
        assertTrue(AuthTestSupport.await(() -> displayed() != null, 20000));
        String page = displayed().getCaptchaUrl();
        // The announced URL must be the captcha page under the same portal path, for example
        // BASE_URL + "/portal/cg/captcha?id=" followed by the id.
        assertTrue(page, page.startsWith(StubServer.BASE_URL + portal + "captcha?id="));
        solve(page);

        assertTrue(AuthTestSupport.await(() -> notes.has(GisAuthNotification.class, 17050), timeoutMs));
        // Read after the wait above, with no separate wait for the success state.
        assertTrue(captchaSucceeded());
    }

    /**
     * Returns the first captcha notification in DisplayCaptcha state, or null while none has
     * arrived.
     */
    private CaptchaNotification displayed() {
        for (AuthNotification n : notes.received) {
            if (n instanceof CaptchaNotification
                    && ((CaptchaNotification) n).getCaptchaState() == CaptchaNotification.CaptchaState.DisplayCaptcha) {
                return (CaptchaNotification) n;
            }
        }
        return null;
    }

    private boolean captchaSucceeded() {
        for (AuthNotification n : notes.received) {
            if (n instanceof CaptchaNotification
                    && ((CaptchaNotification) n).getCaptchaState() == CaptchaNotification.CaptchaState.CaptchaSuccess) {
                return true;
            }
        }
        return false;
    }

    /** What the user does in the captcha page: types the answer into its form and submits it, as a browser does. */
    private static void solve(String captchaUrl) throws Exception {
        // The first form on the page holds the answer field; Jsoup submits it to the form's
        // action, together with its other fields.
        FormElement form = (FormElement) Jsoup.connect(captchaUrl).get().selectFirst("form");
        form.selectFirst("input[name=answer]").val(PortalStub.CAPTCHA_ANSWER);
        assertEquals(200, form.submit().execute().statusCode());
    }

    @Test
    public void captchaBeforeLoginIsShownThenTheLoginSucceeds() throws Exception {
        loginThroughCaptcha(new CgAuthenticator(context), "/portal/cg/", 30000);
    }

    @Test
    public void captchaInsideLoginIsShownThenPollingEndsInSuccess() throws Exception {
        // The longer timeout leaves room for the polling that follows the captcha in this flow.
        loginThroughCaptcha(new GcAuthenticator(context), "/portal/gc/", 40000);
        // After success, the authenticator holds a log-off URL on the gis logoff path with a
        // session parameter.
        assertTrue(auth.getLogOffURL().startsWith(StubServer.BASE_URL + "/portal/gis/logoff?session="));
    }
}
