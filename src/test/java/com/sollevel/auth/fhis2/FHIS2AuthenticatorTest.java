/*
 * Drives FHIS2Authenticator with login requests and plays the part of its WebView activities by
 * broadcasting FHIS2WebViewStatusEvent on the EventCenter. Each login test checks which activity
 * Robolectric recorded as started and which FHIS2AuthNotification code the listener from
 * AuthTestSupport.listen collected. setUp builds and initializes a new authenticator for every
 * test, and tearDown uninitializes it. The last test skips the authenticator: it creates
 * FHIS2ProbeActivity directly and feeds it page HTML to check how pages are numbered.
 */
package com.sollevel.auth.fhis2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.sollevel.accumulator.GroupAccumulator;
import com.sollevel.auth.AuthTestSupport;
import com.sollevel.bus.EventCenter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * FHIS2: the WebView script login's state machine, driven by the status events its activities send:
 * without configured actions the probe page is started, and its result becomes the FHIS2 notification; a failed
 * probe ends the login with its code.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FHIS2AuthenticatorTest {

    private Context context;
    private AuthTestSupport.Notifications notes;
    private FHIS2Authenticator auth;

    @Before
    public void setUp() {
        context = AuthTestSupport.start();
        notes = AuthTestSupport.listen();
        auth = new FHIS2Authenticator(context);
        // The accumulator is given before initialize, the same order the PRP1 test uses.
        auth.setAccumulator(new GroupAccumulator("Authentication"));
        auth.initialize();
    }

    @After
    public void tearDown() {
        auth.uninitialize();
    }

    /**
     * Waits up to 5 seconds for any started activity, then takes it with getNextStartedActivity,
     * so the next call sees only a later launch. The await result is ignored; if nothing starts in
     * time this returns null and the caller's assertion fails.
     */
    private Intent startedPage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AuthTestSupport.await(() -> shadowOf(app).peekNextStartedActivity() != null, 5000);
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * Sends what an FHIS2 activity would report: the code, an empty FHISPageResult and whether the
     * network is connected.
     */
    private static void pageReports(int code, boolean connected) {
        EventCenter.getInstance().broadcast(
                new FHIS2Authenticator.FHIS2WebViewStatusEvent(code, new FHISPageResult(), connected));
    }

    @Test
    public void probePageStartsAndItsSuccessIsReported() throws Exception {
        FHISAuthResult request = new FHISAuthResult();
        request.label = "CafeFree";
        // No configs are added to this request, and the assertions below show the probe activity
        // is what gets started.
        auth.login(request);

        Intent page = startedPage();
        assertNotNull(page);
        assertEquals(FHIS2ProbeActivity.class.getName(), page.getComponent().getClassName());

        // The code reported here is the code the test then expects in the notification.
        pageReports(27050, true);

        assertTrue(AuthTestSupport.await(() -> notes.has(FHIS2AuthNotification.class, 27050), 5000));
    }

    @Test
    public void failedProbeEndsTheLoginWithItsCode() throws Exception {
        FHISAuthResult request = new FHISAuthResult();
        request.label = "CafeLocked";
        auth.login(request);
        assertNotNull(startedPage());

        // A report with connected false still ends the login, and the notification carries the
        // reported code unchanged.
        pageReports(27012, false);

        assertTrue(AuthTestSupport.await(() -> notes.has(FHIS2AuthNotification.class, 27012), 5000));
    }

    /**
     * Builds one SSID-keyed FHISConfig holding one page (pg 1) with a single action marked
     * complete. The script is pasted into the JSON unescaped, so it must not contain a double
     * quote; actionSet(7, "click('#accept')") gives a config whose configId is 7.
     */
    private static FHISConfig actionSet(long id, String script) {
        return FHISConfig.parseJson(id, "[{\"actions\":[{\"pg\":1,\"pgActions\":[{\"action\":\"" + script
                + "\",\"completion\":true}]}]}]", FHISConfig.IdentifierType.SSID);
    }

    @Test
    public void configuredActionSetsRunInTurnUntilOneConnects() throws Exception {
        FHISAuthResult request = new FHISAuthResult();
        request.label = "CafeScripted";
        // The sets are tried in the order added: the first launch carries id 7, the second id 8.
        request.configs.add(actionSet(7, "click('#accept')"));
        request.configs.add(actionSet(8, "submit('form')"));
        auth.login(request);

        Intent first = startedPage();
        assertEquals(FHIS2ActionActivity.class.getName(), first.getComponent().getClassName());
        assertEquals(7, ((FHISConfig) first.getParcelableExtra("config")).configId);

        // A failed report from the first set leads straight to an action activity for the second
        // set.
        pageReports(27012, false);
        Intent second = startedPage();
        assertEquals(FHIS2ActionActivity.class.getName(), second.getComponent().getClassName());
        assertEquals(8, ((FHISConfig) second.getParcelableExtra("config")).configId);

        pageReports(27051, true);
        assertTrue(AuthTestSupport.await(() -> notes.has(FHIS2AuthNotification.class, 27051), 5000));
        // After a set reports connected, nothing more is launched, so no probe follows.
        assertTrue("no probe after a connected action set",
                shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() == null);
    }

    @Test
    public void probeKnowsALaterPageWhenItComesBack() {
        Intent intent = new Intent(context, FHIS2ProbeActivity.class).putExtra("initialUrl", AuthTestSupport.AMION_URL);
        // The activity is only created, not started, so the test can call processPage itself.
        ActivityController<FHIS2ProbeActivity> page = Robolectric.buildActivity(FHIS2ProbeActivity.class, intent).create();
        FHIS2ProbeActivity probe = page.get();
        String terms = "<html><body><h1>Welcome to the cafe</h1><form id=\"terms\"><button id=\"accept\">Accept</button></form></body></html>";
        String room = "<html><body><p>Enter your room number</p><form id=\"room\"><input type=\"text\" name=\"room\">"
                + "<button id=\"go\">Go</button></form></body></html>";
        String plan = "<html><body><p>Choose a plan</p><form id=\"plan\"><button id=\"free\">Free</button>"
                + "<button id=\"day\">Day pass</button></form></body></html>";

        probe.processPage(terms);
        probe.processPage(room);
        probe.processPage(plan);
        // The fourth page repeats the second one's HTML, so it should be found again instead of
        // added.
        probe.processPage(room);

        // The room page, seen second, is current with id 2, and only three distinct pages are
        // stored.
        assertEquals(2, probe.currentPage.pageId);
        assertEquals(3, probe.pages.size());
        page.destroy();
    }
}
