/*
 * Drives a started probe state machine straight to its end by posting a completed disassociation
 * by hand, then polls both the subscriber's result list and the machine's current state. Both
 * change on threads other than the test's, so every check waits with a 5000 ms limit instead of
 * reading at once.
 */
package com.sollevel.themis.probe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.sollevel.accumulator.GroupAccumulator;
import com.sollevel.activation.AuthMethod;
import com.sollevel.bus.EventCenter;
import com.sollevel.conn.wlan.WifiNetwork;
import com.sollevel.demeter.TelemetryTestSupport;
import com.sollevel.events.OMThemisProbeEvent;
import com.sollevel.subscriber.EventSubscriber;
import com.sollevel.themis.probe.events.DisassociateEvent;
import com.sollevel.themis.probe.login.IdleState;

import com.sollevel.conn.ShadowNamedWifiLock;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The probe of an open hotspot ends in a probe result: a disassociation after a successful
 * login, posted from whatever state the probe is in, broadcasts SUCCESSFUL with the probe session
 * id and takes the machine back to idle.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = ShadowNamedWifiLock.class)
public class ThemisProbeStateMachineTest {

    @Test
    public void successfulDisassociationBroadcastsProbeResultAndReturnsToIdle() throws Exception {
        Context context = TelemetryTestSupport.freshContext();
        // A copy-on-write list because the bus subscriber adds to it on another thread while the
        // test thread polls it.
        final List<OMThemisProbeEvent> results = new CopyOnWriteArrayList<OMThemisProbeEvent>();
        EventCenter.getInstance().subscribe(OMThemisProbeEvent.class, new EventSubscriber<OMThemisProbeEvent>() {
            @Override
            public void onEvent(OMThemisProbeEvent event) {
                results.add(event);
            }
        });
        // An open network is built so that the result's probing network can be matched by SSID.
        WifiNetwork network = new WifiNetwork("Harbour Cafe Guest", "00:11:22:33:44:88", "[ESS]", -58, 2437, "Open");
        final ThemisProbeStateMachine sm = new ThemisProbeStateMachine(context, network,
                new GroupAccumulator("ThemisProbe"), AuthMethod.GIS);
        // The machine is started before any event is posted to it.
        sm.start();

        // as LoggingInState posts it once the probe login is done
        DisassociateEvent done = new DisassociateEvent(network, AuthMethod.GIS, "0Pclient00001", true);
        // The event carries its own accumulator, separate from the one given to the machine.
        done.setAccumulator(new GroupAccumulator("ThemisProbe"));
        sm.postEvent(done);

        // The result is read only after at least one event has arrived; otherwise the test fails
        // after 5000 ms.
        assertTrue(TelemetryTestSupport.await(() -> !results.isEmpty(), 5000));
        OMThemisProbeEvent result = results.get(0);
        assertEquals(OMThemisProbeEvent.CompletionType.SUCCESSFUL, result.getCompletionType());
        // The session id on the result must be the one passed to the DisassociateEvent.
        assertEquals("0Pclient00001", result.getSessionId());
        assertEquals("Harbour Cafe Guest", result.getProbingNetwork().getSSID());
        // The return to IdleState is polled separately because it may happen after the result is
        // broadcast.
        assertTrue(TelemetryTestSupport.await(() -> sm.getCurrentState() instanceof IdleState, 5000));
        // Shut down so the machine does not stay running into later tests.
        sm.shutdown();
    }
}
