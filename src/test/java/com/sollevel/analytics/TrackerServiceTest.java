/*
 * Checks how ClientTracker and TrackerService turn bus events and direct calls into Google
 * Analytics hits, read back from the library's queued and dispatched hit lists. Events broadcast
 * on EventCenter reach the tracker on the service thread, so those tests poll with await, while
 * direct tracker calls are checked at once. Constructing a ClientTracker installs its own default
 * uncaught-exception handler, so setUp swaps in a no-op handler first and tearDown restores the
 * original.
 */
package com.sollevel.analytics;

import static com.sollevel.conn.ConnTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.sollevel.bus.EventCenter;
import com.sollevel.events.OMAppOptOutEvent;
import com.sollevel.events.OMClientIDReceivedEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TrackerServiceTest {

    private Thread.UncaughtExceptionHandler savedHandler;
    private Context context;

    @Before
    public void setUp() {
        // Saved so tearDown can put the process-wide handler back; otherwise the handler a tracker
        // installs would outlive the test.
        savedHandler = Thread.getDefaultUncaughtExceptionHandler();
        // the tracker wraps the default handler; a harmless one keeps the test thread alive
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> { });
        context = RuntimeEnvironment.getApplication();
        // Binds the bus to this test's application before anything is broadcast.
        EventCenter.getInstance().initialize(context);
    }

    @After
    public void tearDown() {
        Thread.setDefaultUncaughtExceptionHandler(savedHandler);
    }

    /**
     * True when any queued hit has exactly this value under the key, for example &cd4 mapped to
     * 4711 for custom dimension 4.
     */
    private static boolean hasHit(GoogleAnalytics ga, String key, String value) {
        for (Map<String, String> hit : ga.getQueuedHits()) {
            if (value.equals(hit.get(key))) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void analyticsEventsReachTheTrackerOnTheServiceThread() throws Exception {
        ClientTracker tracker = new ClientTracker(context, false);
        // Hands the tracker to the service, which is what routes the bus event below to it.
        TrackerService.getInstance().initialize(context, tracker);
        GoogleAnalytics ga = GoogleAnalytics.getInstance(context);

        EventCenter.getInstance().broadcast(new OMClientIDReceivedEvent("4711"));
        await(() -> hasHit(ga, "&cd4", "4711"), 5000);

        assertTrue("client id sent as custom dimension 4", hasHit(ga, "&cd4", "4711"));
        // The most recent queued hit is the one the client-id event produced, sent as a screen
        // view.
        Map<String, String> hit = ga.getQueuedHits().get(ga.getQueuedHits().size() - 1);
        assertEquals("screenview", hit.get("&t"));
        // the SDK tracking id for branded builds, the app one otherwise
        int trackerId = com.sollevel.util.AppUtil.isBranded(context)
                ? com.sollevel.AppResources.StringRes.sdk_trackerId : com.sollevel.AppResources.StringRes.ga_trackingId;
        assertEquals(context.getString(trackerId), hit.get("&tid"));
    }

    @Test
    public void optingOutStopsDispatchAndOptingInFlushesAndResumesIt() throws Exception {
        ClientTracker tracker = new ClientTracker(context, false);
        TrackerService.getInstance().initialize(context, tracker);
        GoogleAnalytics ga = GoogleAnalytics.getInstance(context);
        // Queued before opting out; this is the hit the opt-in flush must later dispatch.
        tracker.sendEvent("ui_action", "Tap", "before", 1L);

        EventCenter.getInstance().broadcast(new OMAppOptOutEvent(true));
        // the service thread sets the opt-out, then the dispatch period
        assertTrue(await(() -> ga.getAppOptOut() && ga.getLocalDispatchPeriod() == -1, 5000));
        // Sent while opted out, so it must not be queued.
        tracker.sendEvent("ui_action", "Tap", "while out", 1L);
        assertFalse(hasHit(ga, "&el", "while out"));

        EventCenter.getInstance().broadcast(new OMAppOptOutEvent(false));
        // Opting in restores the dispatch period to 60 and flushes whatever was queued.
        assertTrue(await(() -> !ga.getAppOptOut() && ga.getLocalDispatchPeriod() == 60, 5000));
        boolean flushed = false;
        for (Map<String, String> hit : ga.getDispatchedHits()) {
            flushed |= "before".equals(hit.get("&el"));
        }
        assertTrue("hits queued before opting out are dispatched on opting in", flushed);
    }

    @Test
    public void aMapOfCustomDimensionsGoesOutAsOneScreenView() {
        ClientTracker tracker = new ClientTracker(context, false);
        GoogleAnalytics ga = GoogleAnalytics.getInstance(context);
        // Cleared explicitly because the opt-out is a setting on the GoogleAnalytics instance
        // obtained from getInstance, and an earlier test may have left it on.
        ga.setAppOptOut(false);

        // as the app launch sends the client, profile and install ids: keyed by dimension index
        tracker.sendCustomDimension(java.util.Collections.singletonMap(4, "4711"));

        assertTrue("client id sent as custom dimension 4", hasHit(ga, "&cd4", "4711"));
    }

    @Test
    public void anUncaughtExceptionIsReportedWithItsThreadAndTrace() {
        ClientTracker tracker = new ClientTracker(context, false);
        GoogleAnalytics ga = GoogleAnalytics.getInstance(context);
        ga.setAppOptOut(false);

        // Never started; it only gives the report a thread name.
        Thread worker = new Thread(() -> { }, "worker-7");
        // Calls the handler the tracker installed, as the runtime would for an exception nothing
        // caught.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(worker, new IllegalStateException("boom"));

        List<Map<String, String>> hits = ga.getQueuedHits();
        Map<String, String> last = hits.get(hits.size() - 1);
        assertEquals("exception", last.get("&t"));
        // &exf of 1 marks the exception as fatal.
        assertEquals("1", last.get("&exf"));
        // The description starts with the thread name, followed by the exception's class and
        // message.
        assertTrue(last.get("&exd").startsWith("Thread: worker-7, Exception: java.lang.IllegalStateException: boom"));
    }
}
