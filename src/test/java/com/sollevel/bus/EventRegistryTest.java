/*
 * Checks that an EventRegistry, given a callback through register, passes each OMProvisionEvent
 * broadcast on the shared EventCenter to that callback until unregister is called. Deliveries are
 * drained with ShadowLooper.idleMainLooper before each assertion, and the received list is checked
 * by identity and by count.
 */
package com.sollevel.bus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.sollevel.events.OMProvisionEvent;
import com.sollevel.listener.EventRegistry;
import com.sollevel.provision.ProvisionManager;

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
public class EventRegistryTest {

    @Before
    public void setUp() {
        EventCenter.getInstance().initialize(RuntimeEnvironment.getApplication());
    }

    @Test
    public void eventRegistryForwardsProvisionEventsUntilUnregistered() {
        final List<OMProvisionEvent> received = new ArrayList<>();
        EventRegistry registry = new EventRegistry();
        // The callback is received::add, so the list collects delivered events in order.
        registry.register(received::add);

        OMProvisionEvent done = new OMProvisionEvent(ProvisionManager.ProvisionState.PROVISION_COMPLETED,
                ProvisionManager.ProvisionResult.SUCCESS, false, true);
        EventCenter.getInstance().broadcast(done);
        ShadowLooper.idleMainLooper();
        assertEquals(1, received.size());
        assertSame(done, received.get(0));
        // The first event was built with true as its last argument and the second with false, so
        // the two events can be told apart.
        assertTrue(received.get(0).isStartUp());

        // After unregister, a second broadcast is drained and the count must stay at 1.
        registry.unregister();
        EventCenter.getInstance().broadcast(new OMProvisionEvent(ProvisionManager.ProvisionState.PROVISION_COMPLETED,
                ProvisionManager.ProvisionResult.SUCCESS, false, false));
        ShadowLooper.idleMainLooper();
        assertEquals(1, received.size());
    }
}
