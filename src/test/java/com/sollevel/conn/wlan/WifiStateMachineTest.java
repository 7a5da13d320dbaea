/*
 * Feeds link events straight into WifiStateMachine through onWifiLinkNotification and records what
 * the machine forwards to its listener. Each test builds and starts a new machine on a fresh
 * context and shuts it down afterwards. State changes happen asynchronously, so the assertions
 * poll with await instead of checking right away.
 */
package com.sollevel.conn.wlan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.sollevel.conn.ConnTestSupport;
import com.sollevel.conn.wlan.events.LinkAssociationFailedEvent;
import com.sollevel.conn.wlan.events.LinkConnectingEvent;
import com.sollevel.conn.wlan.events.LinkDisconnectedEvent;
import com.sollevel.conn.wlan.events.WifiLinkEvent;
import com.sollevel.conn.wlan.state.WifiFailedState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The Wi-Fi link machine passes link events on to its owner and, after a failed link, goes back to
 * idle by itself (WifiFailedState posts LinkDisconnectDoneEvent), so the next connection can start.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WifiStateMachineTest {

    /**
     * Filled by the listener from the machine's processing while the test thread reads it, hence a
     * list type that allows concurrent access.
     */
    private final List<WifiLinkEvent> notified = new CopyOnWriteArrayList<WifiLinkEvent>();
    private WifiStateMachine sm;

    @Before
    public void setUp() throws Exception {
        Context context = ConnTestSupport.freshContext();
        sm = new WifiStateMachine(context, new WifiStateMachine.WifiNotificationListener() {
            @Override
            public void onWifiNotification(WifiLinkEvent event) {
                notified.add(event);
            }
        });
        // Started before any test sends events; tearDown shuts it down so its processing does not
        // continue into the next test.
        sm.start();
    }

    @After
    public void tearDown() {
        sm.shutdown();
    }

    private static WifiNetwork network(String ssid) {
        // Every test network shares the same BSSID, capabilities, signal of -55 and frequency of
        // 2437; only the SSID varies.
        return new WifiNetwork(ssid, "00:11:22:33:44:55", "[ESS]", -55, 2437, "Open");
    }

    @Test
    public void associationFailureIsReportedAndTheLinkMachineReturnsToIdle() throws Exception {
        WifiNetwork cafe = network("Harbour Cafe");
        sm.onWifiLinkNotification(new LinkConnectingEvent(cafe));
        // Waits until the machine has left idle, so the failure below arrives while it is
        // connecting, unlike the idle case in the next test.
        assertTrue(ConnTestSupport.await(() -> !sm.isIdle(), 3000));

        sm.onWifiLinkNotification(new LinkAssociationFailedEvent(cafe));

        // Both conditions must hold together: two events forwarded, and the machine idle again
        // with no further event sent by the test, which is the automatic return after a failure.
        assertTrue(ConnTestSupport.await(() -> notified.size() == 2 && sm.isIdle(), 3000));
        assertTrue(notified.get(0) instanceof LinkConnectingEvent);
        assertTrue(notified.get(1) instanceof LinkAssociationFailedEvent);
        // The forwarded failure carries the network from the event sent in, checked by its SSID.
        assertEquals("Harbour Cafe", ((com.sollevel.conn.wlan.payload.WifiLinkPayload) notified.get(1).getPayload())
                .getWifiNetwork().getSSID());
    }

    @Test
    public void disconnectWhileIdleIsNotPassedOn() throws Exception {
        sm.onWifiLinkNotification(new LinkDisconnectedEvent(network("Harbour Cafe")));
        // The condition is never true, so this only runs the loop for 300 ms, giving a wrongly
        // forwarded event time to arrive before the checks.
        ConnTestSupport.await(() -> false, 300);
        assertTrue(sm.isIdle());
        assertTrue(notified.isEmpty());
        // Being idle does not by itself show that the failure path was skipped, so the current
        // state must also not be WifiFailedState.
        assertTrue(!(sm.getCurrentState() instanceof WifiFailedState));
    }
}
