/*
 * Each test gets a fresh context with the DemeterManager singleton cleared, initializes the
 * manager with false and stops it afterwards. Connection progress is simulated by broadcasting
 * OMConnectionProgressEvent on EventCenter. Results are read from files under the app's Demeter
 * directory: the written logs for a record's content and the queue directory for what is still
 * waiting for upload. The upload test also starts StubServer, installs the bundled profile and
 * reads what TelemetryStub received. ShadowNamedWifiLock is registered so that logging a Wi-Fi
 * lock works under Robolectric.
 */
package com.sollevel.demeter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;

import com.sollevel.accumulator.GroupAccumulator;
import com.sollevel.accumulator.LeafAccumulator;
import com.sollevel.activation.ConnectionSource;
import com.sollevel.activation.ConnectionStatus;
import com.sollevel.bus.EventCenter;
import com.sollevel.conn.wlan.WifiNetwork;
import com.sollevel.events.OMConnectionProgressEvent;

import org.json.JSONObject;
import com.sollevel.conn.ShadowNamedWifiLock;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import stubs.server.StubServer;
import stubs.server.TelemetryStub;

/**
 * Demeter from its start (initialize, as ClientInitializer does): connection records written on
 * connection progress, the hourly heartbeat job, and the device record other parts read.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = ShadowNamedWifiLock.class)
public class DemeterManagerTest {

    private Context context;
    private DemeterManager manager;

    @Before
    public void setUp() throws Exception {
        // Clears DemeterManager's "instance" field together with the shared singleton list, so
        // getInstance builds a manager bound to this test's context.
        context = TelemetryTestSupport.freshContext(DemeterManager.class, "instance");
        manager = DemeterManager.getInstance(context);
        manager.initialize(false);
    }

    @After
    public void tearDown() {
        // Paired with setUp so each test's manager is stopped before the next test creates its
        // own.
        manager.quitSafely();
    }

    /**
     * Uses "session-2" as the session id by default; the upload test passes its own unique id
     * instead.
     */
    private void progress(ConnectionStatus status, WifiNetwork network, GroupAccumulator acc) {
        progress(status, network, acc, "session-2");
    }

    private void progress(ConnectionStatus status, WifiNetwork network, GroupAccumulator acc, String sessionId) {
        // Every event uses USER_CONN as its source, which the active record shows as "cs" =
        // "user".
        EventCenter.getInstance().broadcast(new OMConnectionProgressEvent(status, network,
                ConnectionSource.USER_CONN, 0, acc, sessionId, "session-1", null));
    }

    @Test
    public void connectionProgressWritesActiveThenSessionRecord() throws Exception {
        WifiNetwork network = new WifiNetwork("CityNet Free", "00:11:22:33:44:55", "[ESS]", -55, 2437, "Open");
        GroupAccumulator acc = new GroupAccumulator("ConnectionInfo");
        acc.addLeafAccumulator(new LeafAccumulator("ConnectionStartMillis", Long.toString(System.currentTimeMillis())));

        // The three steps in the order a connection reaches CONNECTED; the active record is
        // awaited only after the last one.
        progress(ConnectionStatus.LINK_CONNECTING, network, acc);
        progress(ConnectionStatus.RECEIVED_IP, network, acc);
        progress(ConnectionStatus.CONNECTED, network, acc);
        assertTrue("active record", TelemetryTestSupport.await(
                () -> TelemetryTestSupport.written(context, "active").exists(), 5000));

        // The session record is awaited only after DISCONNECTED, separately from the active
        // record.
        progress(ConnectionStatus.DISCONNECTED, network, acc);
        assertTrue("session record", TelemetryTestSupport.await(
                () -> TelemetryTestSupport.written(context, "session").exists(), 5000));

        // Content is decoded from the written logs and not from the queue, because the written log
        // stays when a queued file is uploaded and deleted.
        JSONObject active = TelemetryTestSupport.decodeRecord(TelemetryTestSupport.written(context, "active"), "active");
        assertEquals("user", active.getJSONObject("start").getString("cs"));
        assertEquals("CityNet Free", active.getJSONObject("net").getString("s"));
        JSONObject session = TelemetryTestSupport.decodeRecord(TelemetryTestSupport.written(context, "session"), "session");
        assertEquals("CityNet Free", session.getJSONObject("net").getString("s"));
    }

    @Test
    public void queuedRecordsAreUploadedOnWifiConnectedAndOnlyAcceptedOnesDeleted() throws Exception {
        StubServer.start();
        TelemetryTestSupport.installProfile(context);
        File queue = TelemetryTestSupport.queueDir(context);
        queue.mkdirs();
        // A hand-made file named like an active record whose payload is not Base64, so the server
        // rejects it and it must stay queued after the upload.
        File broken = new File(queue, "demeter_active_1.xml");
        Files.write(broken.toPath(), "<diag version=\"1\"><payload payloadType=\"demeter\">not base64</payload></diag>"
                .getBytes(StandardCharsets.UTF_8));
        WifiNetwork network = new WifiNetwork("CityNet Free", "00:11:22:33:44:55", "[ESS]", -55, 2437, "Open");
        GroupAccumulator acc = new GroupAccumulator("ConnectionInfo");

        // nanoTime makes the session id unique, so a record that an earlier test left at
        // TelemetryStub cannot match.
        String sessionId = "upload-" + System.nanoTime();
        progress(ConnectionStatus.LINK_CONNECTING, network, acc, sessionId);
        progress(ConnectionStatus.RECEIVED_IP, network, acc, sessionId);
        progress(ConnectionStatus.CONNECTED, network, acc, sessionId);

        assertTrue(TelemetryTestSupport.await(() -> {
            for (JSONObject r : TelemetryStub.demeterRecords()) {
                // Matches only this run's record: the uploaded active record carries the session
                // id in extAttr3.
                if ("active".equals(r.getString("type")) && sessionId.equals(r.optString("extAttr3"))) {
                    return true;
                }
            }
            return false;
        }, 10000));
        // Exactly one active file may remain: the broken one, which also matches the
        // "demeter_active_" prefix, while the accepted record has left the queue.
        assertTrue(TelemetryTestSupport.await(() -> TelemetryTestSupport.queued(context, "active").length == 1, 5000));
        assertTrue("rejected record stays queued", broken.exists());
    }

    @Test
    public void heartbeatJobIsScheduledHourlyAndWritesHeartbeatRecord() throws Exception {
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // 100 is the id of the heartbeat job that initialize schedules; getPendingJob returns null
        // if no such job is pending.
        JobInfo job = scheduler.getPendingJob(100);
        assertNotNull(job);
        assertEquals(HeartbeatRecordService.class.getName(), job.getService().getClassName());
        // 60 * 60 * 1000 = 3,600,000 ms, so the job waits at least one hour.
        assertEquals(60 * 60 * 1000L, job.getMinLatencyMillis());
        assertTrue(job.isPersisted());

        HeartbeatRecordService service = Robolectric.setupService(HeartbeatRecordService.class);
        // Runs the job directly with null parameters instead of waiting for the scheduler; the
        // heartbeat record is then awaited.
        service.onStartJob(null);

        assertTrue(TelemetryTestSupport.await(() -> TelemetryTestSupport.written(context, "hb").exists(), 5000));
        JSONObject record = TelemetryTestSupport.decodeRecord(TelemetryTestSupport.written(context, "hb"), "hb");
        assertEquals("Android", record.getJSONObject("dv").getString("os"));
    }

    @Test
    public void deviceRecordForOtherPartsHidesInstallIdUntilActivated() throws Exception {
        // Read straight from the manager, with no connection or upload involved.
        JSONObject dv = manager.getDeviceRecord().getJSONObject();

        assertEquals("123456789", dv.getString("iid"));
        assertEquals("Android", dv.getString("os"));
        assertEquals(context.getPackageName(), dv.getString("apid"));
        assertEquals("1.11.1.653", dv.getString("sdkv"));
    }
}
