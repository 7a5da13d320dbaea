/*
 * Checks the diagnostic-log path end to end against the local stub server. A forced-collection
 * event on the event bus should lead to one report and one zip upload stored under the same id,
 * and that zip should then leave the send directory. A second test sends a report straight through
 * TicketHelper and checks that no log line under its tag shows the identity or the email address
 * in clear. StubServer is started once for the class, and the upload test resets LogServiceStub
 * first.
 */
package com.sollevel.jsonlog;

import static com.sollevel.conn.ConnTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import com.sollevel.bus.EventCenter;
import com.sollevel.config.ConfigManager;
import com.sollevel.config.UserPreferences;
import com.sollevel.events.OMForceCollectLogsEvent;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import stubs.server.LogServiceStub;
import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class JsonLogUploadTest {

    @BeforeClass
    public static void server() {
        StubServer.start();
    }

    @Test
    public void forcedCollectionIsZippedTicketedAndUploadedToTheLogService() throws Exception {
        // Clearing earlier uploads and reports is what lets the single-report assertion below hold
        // when other tests in the run have used the log service.
        LogServiceStub.reset();
        Context context = RuntimeEnvironment.getApplication();
        // logs are only collected with enough free internal memory (internal_memory_space KB)
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 50000, 50000);
        // the App of the manifest has started the SDK: bus, logger and ClientInitializer's JsonLogManager
        assertTrue(context instanceof com.fendaTro.OpenMobile.App);

        // a callback marks the upload as user-started, which the mobile data network (Robolectric's
        // default active network) allows
        final List<Integer> results = Collections.synchronizedList(new ArrayList<>());
        // The broadcast returns at once while collection, zipping and upload happen later, so the
        // test polls the stub for up to 15 seconds instead of asserting right away.
        EventCenter.getInstance().broadcast(new OMForceCollectLogsEvent((code, status) -> results.add(code),
                "activation", "DEVICE_NOT_FOUND"));
        await(() -> !LogServiceStub.uploads().isEmpty(), 15000);

        Map<String, String> tickets = LogServiceStub.tickets();
        // Exactly one report must arrive, and its key is the id the zip is stored under, which
        // ties the report to the archive.
        assertEquals(1, tickets.size());
        String ticketId = tickets.keySet().iterator().next();
        String report = tickets.get(ticketId);
        assertTrue(report, report.contains("\"flow\":\"activation\""));
        byte[] zip = LogServiceStub.uploads().get(ticketId);
        // A zip archive begins with the bytes 'P' 'K', so this shows the upload is an archive and
        // not raw log text; the length check keeps the index reads in range.
        assertTrue(zip.length > 4 && zip[0] == 'P' && zip[1] == 'K');

        // the uploaded zip is removed from JsonLogs/send
        File send = new File(context.getDir("JsonLogs", Context.MODE_PRIVATE), "send");
        // Deletion can lag behind the upload, so the directory is polled as well; listFiles
        // returns null for a missing directory, which also counts as cleaned.
        await(() -> { File[] left = send.listFiles((d, n) -> n.endsWith(".zip")); return left == null || left.length == 0; }, 15000);
        File[] left = send.listFiles((d, n) -> n.endsWith(".zip"));
        assertTrue(left == null || left.length == 0);
    }

    @Test
    public void ticketRequestLogMasksNaiAndEmail() {
        Context context = RuntimeEnvironment.getApplication();
        UserPreferences.getInstance(context).setCredentials("", "alice", "example.net", true);
        TicketHelper.LogSubmission submission = new TicketHelper.LogSubmission(context);
        submission.flow = "activation";
        submission.nai = "alice@example.net";
        submission.email = "alice.mail@example.org";
        // The log assertions run without waiting, so they rely on the request's log lines being
        // written before sendTicket returns.
        new TicketHelper(context).sendTicket(submission, ConfigManager.getInstance(context).getLogServiceUrl());

        List<ShadowLog.LogItem> items = ShadowLog.getLogsForTag("SMC.TicketHelper");
        assertFalse(items.isEmpty());
        for (ShadowLog.LogItem item : items) {
            // Looking for the local part followed by '@' catches either address printed whole,
            // while a masked form still passes.
            assertFalse(item.msg, item.msg.contains("alice@") || item.msg.contains("alice.mail@"));
        }
    }
}
