/*
 * Each test logs through the static OmLogger and checks the output with Robolectric's ShadowLog.
 * OmLogger's level and open files are static state, so tearDown resets the level to DEBUG and
 * closes the files after every test.
 */
package com.sollevel.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class OmLoggerTest {

    /**
     * Without this reset, a level left at 8 or INFO by one test would silence the next test's
     * messages.
     */
    @After
    public void tearDown() {
        OmLogger.setLogLevel(Log.DEBUG);
        OmLogger.close();
    }

    /**
     * Matches on tag, exact priority and a substring of the message. A line at another level or
     * with a null message does not count.
     */
    private static boolean logged(String tag, int level, String text) {
        List<ShadowLog.LogItem> items = ShadowLog.getLogsForTag(tag);
        for (ShadowLog.LogItem item : items) {
            if (item.type == level && item.msg != null && item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void createInstanceThenLogCallsWriteLogcatAndOpenTheLogFiles() {
        Context context = RuntimeEnvironment.getApplication();
        OmLogger.createInstance(context, true);

        // Mixed string and int parts; the int 17100 appears in the text as its decimal digits.
        OmLogger.info("OM.Test", "connected to", "HomeNet", "code", 17100);
        OmLogger.error("OM.Test", "failure");
        OmLogger.flush();

        // the parts are joined with single spaces
        assertTrue(logged("OM.Test", Log.INFO, "connected to HomeNet code 17100"));
        assertTrue(logged("OM.Test", Log.ERROR, "failure"));
        File logDir = context.getDir("LOG", Context.MODE_PRIVATE);
        // The first smart log file and troubleshoot file must exist in the private LOG directory
        // once createInstance has run and flush has been called.
        assertTrue(new File(logDir, OmLogger.smartLogFile1).exists());
        assertTrue(new File(logDir, OmLogger.troubleshootFile1).exists());
    }

    @Test
    public void messagesBelowTheLogLevelAndEverythingAtLevelEightAreDropped() {
        OmLogger.setLogLevel(Log.INFO);
        OmLogger.debug("OM.Level", "debug line");
        OmLogger.warn("OM.Level", "warn line");
        assertFalse(logged("OM.Level", Log.DEBUG, "debug line"));
        assertTrue(logged("OM.Level", Log.WARN, "warn line"));

        // Log.ASSERT is 7, the highest Android priority, so a level of 8 drops every message,
        // ERROR included.
        OmLogger.setLogLevel(8);
        OmLogger.error("OM.Level", "error while off");
        assertFalse(logged("OM.Level", Log.ERROR, "error while off"));
        assertEquals(8, OmLogger.getLogLevel());
    }

    @Test
    public void withoutAnOpenFileTheLineStillReachesLogcatAndTheMissingHandleIsReported() {
        // Closes any file left open by an earlier test, so this one runs with no handle.
        OmLogger.close();
        OmLogger.info("OM.NoFile", "only logcat");
        assertTrue(logged("OM.NoFile", Log.INFO, "only logcat"));
        // The missing-handle report is looked up under an empty tag, apart from the message's own
        // tag.
        assertTrue(logged("", Log.INFO, "File handle is null"));
    }
}
