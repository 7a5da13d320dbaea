/*
 * Checks the event bus singleton against Robolectric's main looper. A Recorder subscriber keeps
 * each delivered event and the looper it ran on, and ShadowLooper.idleMainLooper drains queued
 * deliveries before each assertion. The first test broadcasts from a separate thread and expects
 * delivery on the main looper, then no delivery after unsubscribe. The second expects that a
 * subscriber for OMConnectionEvent gets nothing from an OMConnectionProgressEvent, and that a
 * center that was never initialized delivers nothing.
 */
package com.sollevel.bus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Looper;

import com.sollevel.events.OMConnectionEvent;
import com.sollevel.events.OMConnectionProgressEvent;
import com.sollevel.events.OMScreenEvent;
import com.sollevel.subscriber.EventSubscriber;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EventCenterTest {

    /**
     * Generic subscriber that records, in delivery order, each event and the looper of the thread
     * it ran on. The two lists stay index-aligned because onEvent appends to both.
     */
    static class Recorder<T> extends EventSubscriber<T> {
        final List<T> events = new ArrayList<>();
        final List<Looper> loopers = new ArrayList<>();

        @Override
        public void onEvent(T event) {
            events.add(event);
            loopers.add(Looper.myLooper());
        }
    }

    @Before
    public void setUp() {
        // Runs before every test, so each test subscribes on an initialized shared instance; the
        // second test shows that a center without this call delivers nothing.
        EventCenter.getInstance().initialize(RuntimeEnvironment.getApplication());
    }

    @Test
    public void subscriberReceivesTheBroadcastEventOnTheMainThread() throws Exception {
        Recorder<OMScreenEvent> screen = new Recorder<>();
        EventCenter.getInstance().subscribe(OMScreenEvent.class, screen);

        final OMScreenEvent event = new OMScreenEvent(true);
        Thread producer = new Thread(() -> EventCenter.getInstance().broadcastOnMainThread(event));
        producer.start();
        // The join ensures broadcastOnMainThread has returned before the main looper is drained,
        // so the queued delivery is already there when idleMainLooper runs.
        producer.join();
        ShadowLooper.idleMainLooper();

        assertEquals(1, screen.events.size());
        assertSame(event, screen.events.get(0));
        assertTrue(screen.events.get(0).isScreenOn());
        // assertSame on the looper proves the handler ran on the main thread, not on the producer
        // thread.
        assertSame(Looper.getMainLooper(), screen.loopers.get(0));

        EventCenter.getInstance().unsubscribe(screen);
        // Idling after this broadcast ensures a delivery, had one been queued, would have run
        // before the count is checked again.
        EventCenter.getInstance().broadcast(new OMScreenEvent(false));
        ShadowLooper.idleMainLooper();
        assertEquals(1, screen.events.size());
    }

    @Test
    public void eventsMatchTheExactClassOnlyAndAnUninitializedCenterDropsEverything() {
        Recorder<OMConnectionEvent> base = new Recorder<>();
        EventCenter.getInstance().subscribe(OMConnectionEvent.class, base);
        // Only OMConnectionEvent has a subscriber here, so an empty list shows that matching is by
        // exact class and not by the type hierarchy.
        EventCenter.getInstance().broadcast(new OMConnectionProgressEvent(null, null, null, 17100, null, "s1", "b1", null));
        ShadowLooper.idleMainLooper();
        assertTrue(base.events.isEmpty());

        // This center is built with new and never initialized. The same event is also broadcast on
        // the shared instance, where screen has no subscription, so screen must stay empty either
        // way.
        EventCenter fresh = new EventCenter();
        Recorder<OMScreenEvent> screen = new Recorder<>();
        fresh.subscribe(OMScreenEvent.class, screen);
        fresh.broadcast(new OMScreenEvent(true));
        EventCenter.getInstance().broadcast(new OMScreenEvent(true));
        ShadowLooper.idleMainLooper();
        assertTrue(screen.events.isEmpty());
    }
}
