/*
 * No @Config is given, so the manifest's App starts instead of a plain Application, and the real
 * startup path runs. startedApp waits until the client is activated, job 100 is pending and
 * SqmConnectionHelper has an instance. The test then broadcasts a connection and waits at two
 * outputs: a Demeter active record written or queued locally, and an SQM upload received by
 * TelemetryStub.
 */
package com.sollevel.demeter;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.fendaTro.OpenMobile.App;
import com.sollevel.accumulator.GroupAccumulator;
import com.sollevel.accumulator.LeafAccumulator;
import com.sollevel.activation.ConnectionSource;
import com.sollevel.activation.ConnectionStatus;
import com.sollevel.bus.EventCenter;
import com.sollevel.conn.wlan.WifiNetwork;
import com.sollevel.events.OMConnectionProgressEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.StubServer;
import stubs.server.TelemetryStub;

/**
 * Telemetry joined to the program's start: the App of the manifest, then the first-launch event,
 * activates the client (heartbeat job 100 pending); a connection the engine reports then gives a
 * Demeter "active" record and an SQM start record at the stand-ins, with
 * no part started by hand.
 */
@RunWith(RobolectricTestRunner.class)
public class StartupWiringTest {

    /**
     * Uses the fixed id "boot-session", which the SQM check below looks for in upload bodies.
     */
    private static void progress(ConnectionStatus status, WifiNetwork network, GroupAccumulator acc) {
        EventCenter.getInstance().broadcast(new OMConnectionProgressEvent(status, network,
                ConnectionSource.USER_CONN, 0, acc, "boot-session", "boot-session-0", null));
    }

    @Test
    public void appStartActivatesTelemetryThatRecordsTheNextConnection() throws Exception {
        // Started before startedApp, since the checks below read what TelemetryStub received.
        StubServer.start();
        final Context context = TelemetryTestSupport.startedApp();
        // Confirms that the runner built the manifest's App class.
        assertTrue(context instanceof App);

        WifiNetwork network = new WifiNetwork("CityNet Free", "00:11:22:33:44:55", "[ESS]", -55, 2437, "Open");
        GroupAccumulator acc = new GroupAccumulator("ConnectionInfo");
        acc.addLeafAccumulator(new LeafAccumulator("ConnectionStartMillis", Long.toString(System.currentTimeMillis())));
        // The same id as the event's session id, so "boot-session" can reach the SQM record from
        // either source.
        acc.addLeafAccumulator(new LeafAccumulator("sessionId", "boot-session"));
        progress(ConnectionStatus.LINK_CONNECTING, network, acc);
        progress(ConnectionStatus.RECEIVED_IP, network, acc);
        progress(ConnectionStatus.CONNECTED, network, acc);

        // Either file counts: the written log shows that a record was produced, and a queued file
        // shows one still waiting for upload.
        assertTrue("demeter active record", TelemetryTestSupport.await(
                () -> TelemetryTestSupport.written(context, "active").exists()
                        || TelemetryTestSupport.queued(context, "active").length > 0, 10000));
        assertTrue("sqm start record", TelemetryTestSupport.await(() -> {
            for (String body : TelemetryStub.sqmUploads()) {
                // A start record is recognized by stage SI and tied to this run by "boot-session".
                if (body.contains("<stage>SI</stage>") && body.contains("boot-session")) {
                    return true;
                }
            }
            return false;
        }, 10000));
    }
}
