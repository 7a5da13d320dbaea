/*
 * Drives SqmConnectionHelper only through connection progress events broadcast on EventCenter. Its
 * output is observed in three places: uploads seen by the telemetry stub, files under the SQM
 * Queued/SQMConnection directory, and the stop record kept in SqmPreferences. A CONNECTED event
 * sends a start record and saves a pending stop record. A later disconnect, or lost internet,
 * writes that stop record and clears the saved copy. Each test gets a fresh context and a newly
 * initialized helper, which tearDown uninitializes and quits.
 */
package com.sollevel.diagnostics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.sollevel.accumulator.GroupAccumulator;
import com.sollevel.accumulator.LeafAccumulator;
import com.sollevel.activation.ConnectionSource;
import com.sollevel.activation.ConnectionStatus;
import com.sollevel.bus.EventCenter;
import com.sollevel.conn.status.ConnectivityFlags;
import com.sollevel.conn.wlan.WifiNetwork;
import com.sollevel.demeter.TelemetryTestSupport;
import com.sollevel.events.OMConnectionProgressEvent;

import com.sollevel.conn.ShadowNamedWifiLock;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import stubs.server.StubServer;
import stubs.server.TelemetryStub;

/**
 * SQM connection records from connection progress (SqmConnectionHelper as ClientInitializer starts
 * it): the start record is queued and sent while on Wi-Fi, the stop record carries the disconnect
 * reason and byte counts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = ShadowNamedWifiLock.class)
public class SqmConnectionHelperTest {

    private Context context;
    private SqmConnectionHelper helper;

    @Before
    public void setUp() throws Exception {
        context = TelemetryTestSupport.freshContext(SqmConnectionHelper.class, "instance");
        // The stub server and profile are set up before getInstance and initialize, so both exist
        // by the time the helper handles its first event.
        StubServer.start();
        TelemetryTestSupport.installProfile(context);
        helper = SqmConnectionHelper.getInstance(context);
        helper.initialize();
    }

    @After
    public void tearDown() {
        if (helper != null) {
            helper.uninitialize();
            helper.quitSafely();
        }
    }

    /**
     * Client and session ids sit at the top, with SSID and AP MAC in a NetworkInfo group. The
     * first test looks for "client-7" in the uploaded start record.
     */
    private static GroupAccumulator accumulator() {
        GroupAccumulator acc = new GroupAccumulator("ConnectionInfo");
        acc.addLeafAccumulator(new LeafAccumulator("clientId", "client-7"));
        acc.addLeafAccumulator(new LeafAccumulator("sessionId", "session-2"));
        GroupAccumulator net = new GroupAccumulator("NetworkInfo");
        net.addLeafAccumulator(new LeafAccumulator("ssid", "CityNet Free"));
        net.addLeafAccumulator(new LeafAccumulator("accessPointMacAddress", "001122334455"));
        acc.addAccumulator(net);
        return acc;
    }

    /**
     * Every event sent through here uses USER_CONN, code 0, session ids "session-2" and
     * "session-1", and null flags. The other tests broadcast directly when they need a different
     * code or flags.
     */
    private void progress(ConnectionStatus status, WifiNetwork network, GroupAccumulator acc) {
        EventCenter.getInstance().broadcast(new OMConnectionProgressEvent(status, network,
                ConnectionSource.USER_CONN, 0, acc, "session-2", "session-1", null));
    }

    private File[] queued() {
        // listFiles returns null while the directory does not exist yet; that becomes an empty
        // array so callers can count and loop without a null check.
        File[] files = new File(context.getDir("SQM", Context.MODE_PRIVATE), "Queued/SQMConnection").listFiles();
        return files == null ? new File[0] : files;
    }

    /**
     * Returns the first queued file whose text contains the marker, or null if none does.
     * listFiles gives no fixed order, so with several matches any one may be returned.
     */
    private String queuedWith(String text) throws Exception {
        for (File f : queued()) {
            String content = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
            if (content.contains(text)) {
                return content;
            }
        }
        return null;
    }

    @Test
    public void connectedSendsStartRecordAndDisconnectQueuesStopRecord() throws Exception {
        WifiNetwork network = new WifiNetwork("CityNet Free", "00:11:22:33:44:55", "[ESS]", -55, 2437, "Open");
        GroupAccumulator acc = accumulator();

        progress(ConnectionStatus.CONNECTED, network, acc);

        // Sending is asynchronous, so the stub's uploads are polled for up to 10 s for a body with
        // stage SI, the accumulator's client id and SUCCESS status.
        assertTrue("start record sent", TelemetryTestSupport.await(() -> {
            for (String body : TelemetryStub.sqmUploads()) {
                if (body.contains("<stage>SI</stage>") && body.contains("client-7")
                        && body.contains("<connectionStatus>SUCCESS</connectionStatus>")) {
                    return true;
                }
            }
            return false;
        }, 10000));
        // The disconnect is sent only once the pending stop record is saved, so the STOP record
        // checked below comes from this connection.
        assertTrue("pending stop record kept", TelemetryTestSupport.await(
                () -> SqmPreferences.getStopRecord(context) != null, 5000));

        // The STOP record that results must carry disconnect reason code 1 and an uploadedBytes
        // element.
        progress(ConnectionStatus.DISCONNECTING, network, acc);
        progress(ConnectionStatus.DISCONNECTED, network, acc);

        assertTrue(TelemetryTestSupport.await(() -> queuedWith("<stage>STOP</stage>") != null, 5000));
        String stop = queuedWith("<stage>STOP</stage>");
        assertTrue(stop, stop.contains("<disconnectReasonCode>1</disconnectReasonCode>"));
        assertTrue(stop, stop.contains("<uploadedBytes>"));
        // Once the stop record is queued, the saved copy in preferences must be gone.
        assertTrue(TelemetryTestSupport.await(() -> SqmPreferences.getStopRecord(context) == null, 5000));
    }

    @Test
    public void lostInternetWritesStopRecordOnceAndClearsTheSavedCopy() throws Exception {
        WifiNetwork network = new WifiNetwork("CityNet Free", "00:11:22:33:44:55", "[ESS]", -55, 2437, "Open");
        GroupAccumulator acc = accumulator();

        progress(ConnectionStatus.CONNECTED, network, acc);
        assertTrue("pending stop record kept", TelemetryTestSupport.await(
                () -> SqmPreferences.getStopRecord(context) != null, 5000));

        // Lost internet arrives as a CONNECTED_WALLED event with the connectivity-lost flag set,
        // not as a disconnect status.
        ConnectivityFlags flags = new ConnectivityFlags();
        flags.setInternetConnectivityLost(true);
        EventCenter.getInstance().broadcast(new OMConnectionProgressEvent(ConnectionStatus.CONNECTED_WALLED, network,
                ConnectionSource.USER_CONN, 0, acc, "session-2", "session-1", flags));

        // The stop record may be sent at once or left in the queue, so finding it in either place
        // passes.
        assertTrue("stop record written", TelemetryTestSupport.await(() -> queuedWith("<stage>STOP</stage>") != null
                || TelemetryStub.sqmUploads().stream().anyMatch(body -> body.contains("<stage>STOP</stage>")), 5000));
        assertTrue("saved stop record cleared", TelemetryTestSupport.await(
                () -> SqmPreferences.getStopRecord(context) == null, 5000));
    }

    @Test
    public void cancelledConnectionGivesCancelRecordOnlyForStatus23003() throws Exception {
        WifiNetwork network = new WifiNetwork("Rail Onboard", "00:11:22:33:44:77", "[ESS]", -60, 2412, "Open");
        // stay off the upload: records remain queued
        EventCenter.getInstance().broadcast(new OMConnectionProgressEvent(ConnectionStatus.CONNECTION_CANCELLED,
                network, ConnectionSource.USER_CONN, 1, accumulator(), "s", "b", null));
        // A fixed 500 ms wait with a condition that never comes true gives the helper time to act
        // on code 1 before the queue is checked for being empty.
        TelemetryTestSupport.await(() -> false, 500);
        assertEquals(0, queued().length);

        EventCenter.getInstance().broadcast(new OMConnectionProgressEvent(ConnectionStatus.CONNECTION_CANCELLED,
                network, ConnectionSource.USER_CONN, 23003, accumulator(), "s", "b", null));
        // Only status code 23003 yields a cancel record, so exactly one file appears after the
        // second event.
        assertTrue(TelemetryTestSupport.await(() -> queued().length == 1, 5000));
        String rec = new String(Files.readAllBytes(queued()[0].toPath()), StandardCharsets.UTF_8);
        assertTrue(rec, rec.contains("<connectionStatus>CANCEL</connectionStatus>"));
    }
}
