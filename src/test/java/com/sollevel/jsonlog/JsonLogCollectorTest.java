/*
 * Runs JsonLogCollector's synchronous connection log collection and inspects the zip files it
 * leaves in the send folder of the JsonLogs directory. One test changes the free space that
 * Robolectric's StatFs shadow reports for the data directory. With nothing free, no zip is
 * written; with enough free, one zip named from ConnectionStartMillis appears. The other test
 * plants both troubleshoot log files and checks that both end up in the zip. After each test the
 * collector and database singletons are cleared by reflection.
 */
package com.sollevel.jsonlog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.os.Environment;

import com.sollevel.accumulator.GroupAccumulator;
import com.sollevel.accumulator.LeafAccumulator;
import com.sollevel.history.JsonLogDatabase;
import com.sollevel.util.OmLogger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class JsonLogCollectorTest {

    private static File[] zips(Context context) {
        File send = new File(context.getDir("JsonLogs", Context.MODE_PRIVATE), "send");
        // Only names ending in .zip count, and a missing folder gives an empty array.
        File[] files = send.listFiles((d, n) -> n.endsWith(".zip"));
        return files == null ? new File[0] : files;
    }

    /** Later tests get these singletons new, on their own Application. */
    @After
    public void forgetTheCollector() throws Exception {
        // Sets each class's static instance field to null, so the next getInstance builds on the
        // next test's Application rather than keeping one from a finished test.
        for (Class<?> owner : new Class<?>[] {JsonLogCollector.class, JsonLogDatabase.class}) {
            Field f = owner.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    @Test
    public void connectionLogsAreZippedIntoSendOnlyWithEnoughFreeInternalMemory() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        OmLogger.createInstance(context, true);
        GroupAccumulator acc = new GroupAccumulator("ConnectionInfo");
        acc.addLeafAccumulator(new LeafAccumulator("ConnectionStartMillis", "1700000000000"));
        acc.addLeafAccumulator(new LeafAccumulator("baseSessionId", "S-1"));

        // no free space reported: nothing is recorded or zipped
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100, 0, 0);
        JsonLogCollector.getInstance(context).collectConnectionLogsInSync("C1", "HomeNet", "user@example.com", acc, true);
        assertEquals(0, zips(context).length);

        // The arguments are total, free and available blocks; 50000 of 100000 available is enough
        // for the zip to be written.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 50000, 50000);
        JsonLogCollector.getInstance(context).collectConnectionLogsInSync("C2", "HomeNet", "user@example.com", acc, true);
        File[] zips = zips(context);
        assertEquals(1, zips.length);
        // The zip is named "log_" plus the accumulator's ConnectionStartMillis value, not the
        // transaction id.
        assertEquals("log_1700000000000.zip", zips[0].getName());
        try (ZipFile zip = new ZipFile(zips[0])) {
            assertTrue(zip.size() > 0);
        }
    }

    @Test
    public void bothTroubleshootLogsAreZippedUnderTheirOwnNames() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        OmLogger.createInstance(context, true);
        File logDir = context.getDir("LOG", Context.MODE_PRIVATE);
        // Each troubleshoot file is opened in append mode in the LOG directory and given one JSON
        // line naming itself.
        for (String name : new String[] {OmLogger.troubleshootFile1, OmLogger.troubleshootFile2}) {
            try (FileWriter writer = new FileWriter(new File(logDir, name), true)) {
                writer.write("{\"log\":\"" + name + "\"}\n");
            }
        }
        GroupAccumulator acc = new GroupAccumulator("ConnectionInfo");
        acc.addLeafAccumulator(new LeafAccumulator("ConnectionStartMillis", "1700000000001"));
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 50000, 50000);

        JsonLogCollector.getInstance(context).collectConnectionLogsInSync("C3", "HomeNet", "user@example.com", acc, true);

        File[] zips = zips(context);
        assertEquals(1, zips.length);
        List<String> names = new ArrayList<>();
        try (ZipFile zip = new ZipFile(zips[0])) {
            for (ZipEntry entry : Collections.list(zip.entries())) {
                // Entry names may carry a folder prefix, so only the last path part is compared.
                names.add(new File(entry.getName()).getName());
            }
        }
        assertTrue(names.toString(), names.contains(OmLogger.troubleshootFile1));
        assertTrue(names.toString(), names.contains(OmLogger.troubleshootFile2));
    }
}
