/*
 * Exercises GisAuthenticator against the stub server's /portal/gis endpoints with the web stub
 * offline, so the AmIOn check meets the gateway. Most tests build their own authenticator in own,
 * prepare it with credentials and a flag (false only in the plain-http test), initialize it, call
 * login(null) and await a GisAuthNotification code; tearDown uninitializes own and brings the web
 * stub back online. Request checks read PortalStub.REQUESTS, a list of "METHOD path" strings
 * shared by all tests. Two tests avoid the normal flow: one parses a gateway message directly,
 * another passes a hand-built proxy reply.
 */
package com.sollevel.auth.gis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.sollevel.activation.AuthMethod;
import com.sollevel.auth.AuthController;
import com.sollevel.auth.AuthTestSupport;
import com.sollevel.auth.gis.message.GISMessageParser;
import com.sollevel.conn.AuthenticatorFactory;
import com.sollevel.http2.HttpResponse2;
import com.sun.net.httpserver.HttpServer;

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
 * Smart-client hotspot login (lookup from the AmIOn URL, credentials POST, success with a logoff URL, the
 * reject code for a wrong password, logoff) against the portal stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GisAuthenticatorTest {

    private Context context;
    private AuthTestSupport.Notifications notes;
    /**
     * Set only by tests that construct the authenticator themselves, so tearDown can uninitialize
     * it; the factory-made one in the first test is left alone.
     */
    private GisAuthenticator own;

    @Before
    public void setUp() {
        context = AuthTestSupport.start();
        WebStub.setOnline(false);
        notes = AuthTestSupport.listen();
    }

    @After
    public void tearDown() {
        if (own != null) {
            own.uninitialize();
        }
        WebStub.setOnline(true);
    }

    @Test
    public void loginFromTheAmIOnUrlSucceedsAndLogoffEndsTheSession() throws Exception {
        AuthController auth = AuthenticatorFactory.getAuthenticator(AuthMethod.GIS, context);
        AuthTestSupport.prepare(auth, PortalStub.USER, PortalStub.PASSWORD, true);

        // With a null request the authenticator starts from the AmIOn URL on its own.
        auth.login(null);

        assertTrue(AuthTestSupport.await(() -> notes.has(GisAuthNotification.class, 17050), 20000));
        GisAuthNotification success = notes.first(GisAuthNotification.class, 17050);
        assertEquals(StubServer.BASE_URL + "/portal/gis/welcome", success.getRedirectionUrl());
        // The logoff URL is read through the AuthenticatorApi view of the same object.
        String logoffUrl = ((AuthenticatorApi) auth).getLogOffURL();
        assertTrue(logoffUrl, logoffUrl.startsWith(StubServer.BASE_URL + "/portal/gis/logoff?session="));
        assertTrue(WebStub.isOnline());

        // Logoff is expected to send 150 and to take the stub back offline.
        auth.logoff(logoffUrl);

        assertTrue(AuthTestSupport.await(() -> notes.has(GisAuthNotification.class, 150), 10000));
        assertFalse("the gateway ended the session", WebStub.isOnline());
    }

    @Test
    public void numericEntitiesInTheGatewayMessageAreDecodedWholly() {
        GISMessageParser parser = new GISMessageParser();
        // &#38; is the numeric entity for an ampersand, so the login URL must come out with one
        // plain & and no leftover entity text.
        assertTrue(parser.parse("<WISPAccessGatewayParam><Redirect><MessageType>100</MessageType>"
                + "<LoginURL>https://gw.example/login?a=1&#38;b=2</LoginURL></Redirect></WISPAccessGatewayParam>"));
        assertEquals("https://gw.example/login?a=1&b=2", parser.getGISMessage().getLoginURL());
    }

    @Test
    public void wrongPasswordGivesTheRejectCode() throws Exception {
        own = new GisAuthenticator(context);
        AuthTestSupport.prepare(own, PortalStub.USER, "not-the-password", true);
        own.initialize();

        own.login(null);

        assertTrue(AuthTestSupport.await(() -> notes.has(GisAuthNotification.class, 17100), 20000));
        GisAuthNotification reject = notes.first(GisAuthNotification.class, 17100);
        // The reject carries the user name as its NAI and asks for an AmIOn check after
        // authentication.
        assertEquals("the failure carries the credentials tried", PortalStub.USER, reject.getNAIString());
        assertTrue(reject.isPerformPostAuthAmIOn());
        assertFalse(WebStub.isOnline());
    }

    @Test
    public void plainHttpLoginUrlIsRefusedUnlessAllowed() throws Exception {
        own = new GisAuthenticator(context);
        AuthTestSupport.prepare(own, PortalStub.USER, PortalStub.PASSWORD, false);
        own.initialize();
        // REQUESTS is shared across tests, so the login POSTs are counted before and compared
        // after instead of checking for absence.
        int postsBefore = count("POST /portal/gis/login");

        own.login(null);

        assertTrue(AuthTestSupport.await(() -> notes.has(GisAuthNotification.class, 17503), 20000));
        assertEquals("no credentials were sent", postsBefore, count("POST /portal/gis/login"));
    }

    @Test
    public void delayedResultIsPolledFromTheResultsUrl() throws Exception {
        own = new GisAuthenticator(context);
        // With the "+poll" suffix on the user name the test expects the success to arrive after a
        // GET to /portal/gis/result.
        AuthTestSupport.prepare(own, PortalStub.USER + "+poll", PortalStub.PASSWORD, true);
        own.initialize();

        own.login(null);

        assertTrue(AuthTestSupport.await(() -> notes.has(GisAuthNotification.class, 17050), 20000));
        assertTrue(PortalStub.REQUESTS.contains("GET /portal/gis/result"));
        assertNotNull(own.getLogOffURL());
    }

    @Test
    public void pageRefreshingToItselfEndsAtTheRedirectLimit() throws Exception {
        // the gateway sends the browser to a page whose meta refresh points back to itself
        HttpServer page = AuthTestSupport.selfRefreshingPage();
        // The gateway now points at the self-refreshing page; the finally block restores the usual
        // portal location and stops the page server even if the wait fails.
        WebStub.setPortalLocation(AuthTestSupport.pageUrl(page));
        try {
            own = new GisAuthenticator(context);
            AuthTestSupport.prepare(own, PortalStub.USER, PortalStub.PASSWORD, true);
            own.initialize();

            own.login(null);

            // The same code 17502 is expected from the FHIS login's self-refresh test.
            assertTrue(AuthTestSupport.await(() -> notes.has(GisAuthNotification.class, 17502), 20000));
        } finally {
            WebStub.setPortalLocation(StubServer.BASE_URL + "/portal/");
            page.stop(0);
        }
    }

    @Test
    public void proxyReplyWithoutNextUrlAsksTheSameUrlAgain() throws Exception {
        own = new GisAuthenticator(context);
        AuthTestSupport.prepare(own, PortalStub.USER, PortalStub.PASSWORD, true);
        own.initialize();
        // the gateway's first answer: a proxy was detected, and no next URL means "ask this URL again"
        HttpResponse2 proxyReply = new HttpResponse2(StubServer.BASE_URL + "/portal/");
        proxyReply.setResponseCode(200);
        proxyReply.setResponseBody("<WISPAccessGatewayParam><Proxy><MessageType>110</MessageType>"
                + "<ResponseCode>200</ResponseCode></Proxy></WISPAccessGatewayParam>");

        // Only the network name and the reply are given; the test expects the login to go on from
        // the same URL and reach 17050.
        own.login(new GisAuthRequest("StubNet", proxyReply, null, null, null, null));

        assertTrue(AuthTestSupport.await(() -> notes.has(GisAuthNotification.class, 17050), 20000));
    }

    /**
     * Counts exact matches in the request log; two entries "POST /portal/gis/login" give 2.
     */
    private static int count(String request) {
        int n = 0;
        for (String r : PortalStub.REQUESTS) {
            if (r.equals(request)) {
                n++;
            }
        }
        return n;
    }
}
