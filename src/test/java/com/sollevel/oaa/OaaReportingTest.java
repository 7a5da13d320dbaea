/*
 * Exercises HttpRequestSender and SessionJsonParser against the local portal stub. Each
 * synchronous send reports through the shared listener, which records status, session id and
 * request code as one string, so each test asserts on the whole ordered list of replies. The stub
 * checks the authkey header and the password inside the JSON body, and failNextOaa turns its next
 * reply into an error. The last test builds a stored record string step by step, each parser call
 * taking the previous string and returning the new one.
 */
package com.sollevel.oaa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.google.gson.Gson;
import com.sollevel.http2.HttpHeaders;
import com.sollevel.oaa.data.AuthRequestParams;
import com.sollevel.oaa.data.SessionData;
import com.sollevel.oaa.data.SessionStopRequestParams;
import com.sollevel.oaa.http.HttpRequestSender;
import com.sollevel.oaa.storage.SessionJsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import stubs.server.PortalStub;
import stubs.server.StubServer;

/**
 * Open-access session start/stop reports sent to the stand-in, the status each reply maps to (accept,
 * reject, oaaUnknown on a server error, oaaTimeout when unreachable; 401 is not delivered) and the stored records
 * the failed reports are resent from.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class OaaReportingTest {

    private static final String START = StubServer.BASE_URL + "/portal/oaa/start";
    private static final String STOP = StubServer.BASE_URL + "/portal/oaa/stop";

    private final List<String> statuses = new ArrayList<>();
    /**
     * Entries look like "accept/s1/100"; the other listener arguments are ignored.
     */
    private final ResponseListener listener =
            (status, message, sessionId, body, code, current, max) -> statuses.add(status + "/" + sessionId + "/" + code);

    @Before
    public void setUp() {
        StubServer.start();
    }

    /**
     * The stub checks this header before it answers; a wrong key is covered by
     * wrongAuthKeyIsNotDelivered.
     */
    private static HttpHeaders headers(String key) {
        HttpHeaders h = new HttpHeaders();
        h.addHeader("authkey", key);
        return h;
    }

    /** A start as the app sends it, with the NAI it builds from the profile. */
    private static String startBody(String password) {
        return new Gson().toJson(new AuthRequestParams("s1", "436166c3a9", "a0b1c2d3e4f5", "GIS",
                "2026-12-17 04:00:00", PortalStub.PROFILE_NAI, password));
    }

    @Test
    public void sessionStartAndStopAreAcceptedAndSentAsJson() {
        HttpRequestSender sender = new HttpRequestSender("OAA-test", headers(PortalStub.OAA_AUTH_KEY), listener);
        // The first number after the body comes back as the code in the listener's entry (100 for
        // the start, 101 for the stop), which tells the two replies apart.
        sender.sendHttpRequestSync("s1", START, startBody(PortalStub.PASSWORD), 100, 0, 1, 5);
        String stop = new Gson().toJson(new SessionStopRequestParams("s1", "436166c3a9", "a0b1c2d3e4f5", 10, 20, 30,
                "GIS", "2026-12-17 04:10:00", PortalStub.PROFILE_NAI));
        sender.sendHttpRequestSync("s1", STOP, stop, 101, 0, 0, 5);

        assertEquals(List.of("accept/s1/100", "accept/s1/101"), statuses);
        // The last body the stub received is the stop request; the checks show its byte and
        // duration counts were written as JSON numbers.
        String sent = PortalStub.OAA_BODIES.get(PortalStub.OAA_BODIES.size() - 1);
        assertTrue(sent, sent.contains("\"rxbytes\":10") && sent.contains("\"duration\":30"));
    }

    @Test
    public void repliesMapToRejectUnknownAndTimeout() {
        HttpRequestSender sender = new HttpRequestSender("OAA-test", headers(PortalStub.OAA_AUTH_KEY), listener);
        sender.sendHttpRequestSync("s2", START, startBody("wrong"), 100, 0, 1, 5);
        // Only the next single request fails, so s3 gets the server-error status while s2 and s4
        // are unaffected.
        PortalStub.failNextOaa(1);
        sender.sendHttpRequestSync("s3", START, startBody(PortalStub.PASSWORD), 100, 0, 1, 5);
        // Nothing answers at this address, and the expected oaaTimeout shows an unreachable server
        // maps to the time-out status, not to oaaUnknown.
        sender.sendHttpRequestSync("s4", "http://127.0.0.1:9/oaa", startBody(PortalStub.PASSWORD), 100, 0, 1, 2);

        assertEquals(List.of("reject/s2/100", "oaaUnknown/s3/100", "oaaTimeout/s4/100"), statuses);
    }

    @Test
    public void wrongAuthKeyIsNotDelivered() {
        new HttpRequestSender("OAA-test", headers("nope"), listener)
                .sendHttpRequestSync("s5", START, startBody(PortalStub.PASSWORD), 100, 0, 1, 5);

        // A refused key produces no listener call at all, so nothing is recorded.
        assertTrue(statuses.isEmpty());
    }

    @Test
    public void storedRecordsKeepAuthAndStopUntilBothAreRemoved() {
        SessionJsonParser parser = SessionJsonParser.getInstance();
        AuthRequestParams auth = new AuthRequestParams("s6", "ab", "cd", "GIS", "t", PortalStub.USER, null);
        // Starting from an empty store string, the auth record is added under s6; the returned
        // string is the new store and must be passed to the next call.
        String store = parser.addAuthRequestParams("", "s6", auth, "dialer", "7");
        store = parser.addSessionStopRequestParams(store, "s6",
                new SessionStopRequestParams("s6", "ab", "cd", 1, 2, 3, "GIS", "t", PortalStub.USER), "dialer", "7");

        SessionData data = parser.getSessionData(store, "s6");
        assertEquals("dialer", data.getDialerId());
        assertEquals("the user name is kept hex-encoded and read back", PortalStub.USER,
                data.getAuthRequestParams().getUsername());
        assertEquals(PortalStub.USER, data.getSessionStopRequestParams().getUsername());
        // The asserts above read the user name back unchanged, while this one checks it is not in
        // the stored string as given.
        assertFalse(store.contains(PortalStub.USER));

        // Removing the auth part leaves the stop part, so the session stays in the store; only
        // after both are removed does it drop out of the pending ids.
        store = parser.removeAuthRequestParams(store, "s6");
        assertNull(parser.getSessionData(store, "s6").getAuthRequestParams());
        store = parser.removeSessionStopRequestParams(store, "s6");
        assertFalse(parser.getPendingSessionIds(store).hasNext());
    }
}
