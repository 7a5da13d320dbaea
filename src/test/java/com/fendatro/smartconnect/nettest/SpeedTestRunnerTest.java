/*
 * Runs a full speed test against a local stub server and checks the order of the reported phases,
 * the measured values and the one completion event. Server addresses come from the bundled client
 * configuration, loaded as provisioning would load it. The listener keeps only changes of state
 * and the latest stats. A subscriber on the EventCenter collects completion reports.
 */
package com.fendatro.smartconnect.nettest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.fendatro.smartconnect.SmartConnectConfig;
import com.fendatro.smartconnect.SdkTestSupport;
import com.sollevel.bus.EventCenter;
import com.sollevel.config.ConfigManager;
import com.sollevel.conn.ConnTestSupport;
import com.sollevel.events.OMSpeedTestCompleteEvent;
import com.sollevel.subscriber.EventSubscriber;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SpeedTestRunnerTest {

    /**
     * The stub server starts once for the class and answers the latency, download and upload
     * requests on the loopback address.
     */
    @BeforeClass
    public static void speedTestServer() {
        StubServer.start();
    }

    @Test
    public void fullTestPingsDownloadsAndUploadsAgainstTheProfilerServersThenGradesAndReports() throws Exception {
        Application app = SdkTestSupport.freshSdk();
        // the bundled omclientconfig (ConnectionsProfiler.xml) is loaded as provisioning does
        ConfigManager.getInstance(app).loadConfig(false, false);

        final List<OMSpeedTestCompleteEvent> reports = new ArrayList<OMSpeedTestCompleteEvent>();
        EventCenter.getInstance().subscribe(OMSpeedTestCompleteEvent.class, new EventSubscriber<OMSpeedTestCompleteEvent>() {
            @Override
            public void onEvent(OMSpeedTestCompleteEvent event) {
                reports.add(event);
            }
        });
        // Only changes of state are recorded, because progress notifications repeat the same
        // state; the one-element array lets the anonymous listener keep the latest stats.
        final List<String> states = new ArrayList<String>();
        final SpeedTestStats[] last = new SpeedTestStats[1];
        new SpeedTestRunner(app, true).startTest(new SpeedTestRunner.TestResultListener() {
            @Override
            public void onNotify(SpeedTestStats stats) {
                if (states.isEmpty() || !states.get(states.size() - 1).equals(stats.getState())) {
                    states.add(stats.getState());
                }
                last[0] = stats;
            }
        });

        // The await result is not checked here; if no report arrives within 60 seconds, the
        // report-count assertion below fails.
        ConnTestSupport.await(() -> !reports.isEmpty(), 60_000);

        assertTrue(states.toString(), states.contains("com.fendaTro.OpenMobile.LATENCY_TEST_COMPLETED"));
        assertTrue(states.toString(), states.contains("com.fendaTro.OpenMobile.DOWNLOAD_TEST_COMPLETED"));
        assertTrue(states.toString(), states.contains("com.fendaTro.OpenMobile.UPLOAD_TEST_COMPLETED"));
        // graded after the upload; upload progress posted to the main thread before that may still arrive after it
        assertTrue(states.toString(), states.indexOf("com.fendaTro.OpenMobile.CONNECTION_TEST_COMPLETED")
                > states.indexOf("com.fendaTro.OpenMobile.UPLOAD_TEST_COMPLETED"));
        SpeedTestStats stats = last[0];
        // The latency server is the loopback stub, which shows the server list came from the
        // loaded configuration.
        assertEquals("127.0.0.1", stats.getLatencyServer().getHost());
        assertTrue(stats.getLatency() > 0);
        // At least 1048576 bytes must be moved in each direction.
        assertTrue(stats.getDownloadDataBytes() >= 1048576);
        assertTrue(stats.getAverageDownloadRate() > 0);
        assertTrue(stats.getUploadDataBytes() >= 1048576);
        assertNotNull(stats.quality);

        // Exactly one report is expected, with status 1 and FULL_TEST mode, and it carries the
        // same stats object as the last notification.
        assertEquals(1, reports.size());
        assertEquals(1, reports.get(0).getStatusCode());
        assertSame(SmartConnectConfig.SpeedTestMode.FULL_TEST, reports.get(0).getTestMode());
        assertSame(stats, reports.get(0).getSMCSpeedTestStats());
    }
}
