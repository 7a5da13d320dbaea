/*
 * Runs the speed test screen against a profiler configuration written into the custom config
 * location before each test, and against the local stub server started once for the class. The XML
 * builders assemble a ConnectionsProfiler document with four application types, four grade ranges
 * and four graded params; the server list is the only part the tests vary. After the start
 * dialog's positive button, the tests pump the main looper until the grade text fills in. They
 * then check the shown metrics, status and button label, a second run from the button, and that
 * pausing and resuming a restarted run does not bring back the finished state.
 */
package com.fendaTro.OpenMobile.Ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.fendaTro.OpenMobile.quality.ConnectionQualityEvaluator;
import com.lycadigital.lycawifi.R;
import com.sollevel.config.ApplicationPrefs;
import com.sollevel.config.ConfigManager;
import com.sollevel.conn.ShadowNamedWifiLock;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/** Speed test screen: drawer -> speed test -> start -> latency, download, upload and grade shown; then its
 * button, on screen, runs the test again. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowNamedWifiLock.class)
public class SpeedTestScreenTest {

    @BeforeClass
    public static void speedTestServer() {
        // Started once per class, before any test writes a profiler that points at it.
        stubs.server.StubServer.start();
    }

    /**
     * Every application type gets the same limits: 8 kbit/s down and up, 100% packet loss and 5000
     * ms latency.
     */
    private static String app(String type) {
        return "<Application Type=\"" + type + "\" MinDownloadKilobitsPerSecond=\"8\" MinUploadKilobitsPerSecond=\"8\""
                + " MaxPktLossPercent=\"100\" MaxLatencyMS=\"5000\"/>";
    }

    /**
     * The ranges built below use MinScore 80, 60, 40 and 0, so the lowest range starts at zero.
     */
    private static String range(String grade, int minScore) {
        return "<Value Type=\"" + grade + "\" MinScore=\"" + minScore + "\"/>";
    }

    /**
     * Each param gets two grade rows, one at the high threshold and one at 0. Download and Upload
     * score 100 at 0.01 Mbit/s and 10 at 0, while Latency and PacketLoss run the other way: 10 at
     * 500 ms and 100 at 0, and 0 at 5% and 100 at 0.
     */
    private static String param(String type, String unit, String high, int highScore, int low, int lowScore) {
        return "<Param Type=\"" + type + "\" Weight=\"1\"><Grades>"
                + "<Grade MinThreshold=\"" + high + "\" Score=\"" + highScore + "\" Unit=\"" + unit + "\"/>"
                + "<Grade MinThreshold=\"" + low + "\" Score=\"" + lowScore + "\" Unit=\"" + unit + "\"/></Grades></Param>";
    }

    /**
     * Both lists point at the local stub server on port 18080, with uploads sent to its /upload
     * path; the other test passes an empty string, leaving the HTTP provider with no servers.
     */
    private static final String LOCAL_SERVERS = "<DownloadServers><Server URL=\"http://127.0.0.1:18080/speedtest\"/></DownloadServers>"
            + "<UploadServers><Server URL=\"http://127.0.0.1:18080/speedtest/upload\"/></UploadServers>";

    /** the provisioned profile's own ConnectionsProfiler.xml (Custom): manual test on, grading, and the given servers */
    private static void installProfiler(Application app, String servers) throws Exception {
        ConfigManager config = ConfigManager.getInstance(app);
        // The file goes into the Custom location with no subdirectory; mkdirs creates its parent
        // in a fresh sandbox.
        File profiler = new File(config.makeConfigPath(ConfigManager.ConfigLocation.Custom, ConfigManager.ConfigSubdir.None,
                "ConnectionsProfiler.xml"));
        profiler.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(profiler)) {
            // The full and manual tests both cap download at 2 s and upload at 1 s (hh:mm:ss),
            // which keeps each run short.
            out.write(("<ConnectionsProfiler><MonitorQuality EnableManualTest=\"yes\"/><ProfilerProperties><Quality><Applications>"
                    + app("Email") + app("Video") + app("Voice") + app("WebBrowsing") + "</Applications><Range>"
                    + range("Excellent", 80) + range("Good", 60) + range("Fair", 40) + range("Poor", 0) + "</Range><Params>"
                    + param("Download", "MegaBitsPerSecond", "0.01", 100, 0, 10) + param("Upload", "MegaBitsPerSecond", "0.01", 100, 0, 10)
                    + param("Latency", "ms", "500", 10, 0, 100) + param("PacketLoss", "Percent", "5", 0, 0, 100)
                    + "</Params></Quality><SpeedTestConfig><Providers><HTTP>" + servers
                    + "<FullTest MaxDownloadTime=\"00:00:02\" MaxUploadTime=\"00:00:01\">download/1048576</FullTest>"
                    + "<ManualTest MaxDownloadTime=\"00:00:02\" MaxUploadTime=\"00:00:01\">download/1048576</ManualTest>"
                    + "</HTTP></Providers></SpeedTestConfig></ProfilerProperties></ConnectionsProfiler>").getBytes("UTF-8"));
        }
        // Reloads the configuration so the file just written is in effect before any screen is
        // built.
        config.loadConfig(false, false);
    }

    @Test
    public void aProfileWithoutServersShowsTheUnreachableServerMessage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ApplicationPrefs.getInstance(app).setActivatedState(2);
        installProfiler(app, "");
        NetworksActivity home = Robolectric.buildActivity(NetworksActivity.class).setup().get();
        SpeedTestActivity screen = Robolectric.buildActivity(SpeedTestActivity.class,
                Drawer.open(home, app.getString(R.string.speedtest))).setup().get();
        // Confirming the start dialog starts the test; half a second of looper time must be enough
        // for the missing servers to switch the screen to its no-connection layout.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        assertEquals(android.view.View.VISIBLE, screen.findViewById(R.id.no_connection_layout).getVisibility());
        assertEquals(android.view.View.GONE, screen.findViewById(R.id.speed_test_layout).getVisibility());
        assertEquals(app.getString(R.string.speedtest_unreachable_server),
                ((TextView) screen.findViewById(R.id.text_no_connection)).getText().toString());
    }

    @Test
    public void startingFromTheDrawerRunsTheTestAgainstTheProfilerServersAndShowsTheGrade() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ApplicationPrefs.getInstance(app).setActivatedState(2);
        installProfiler(app, LOCAL_SERVERS);
        NetworksActivity home = Robolectric.buildActivity(NetworksActivity.class).setup().get();
        // the action bar's entry shows its word, not a bare placeholder
        java.util.ArrayList<android.view.View> words = new java.util.ArrayList<>();
        // Collects every view in the home window that shows the speed test label; exactly one
        // visible match means the action bar entry shows that string.
        home.getWindow().getDecorView().findViewsWithText(words, app.getString(R.string.speedtest), android.view.View.FIND_VIEWS_WITH_TEXT);
        assertTrue(words.size() == 1 && words.get(0).isShown());
        Intent toSpeedTest = Drawer.open(home, app.getString(R.string.speedtest));
        assertEquals(ConnectionQualityEvaluator.startTestAction, toSpeedTest.getAction());

        SpeedTestActivity screen = Robolectric.buildActivity(SpeedTestActivity.class, toSpeedTest).setup().get();
        // the screen's Start button is laid out whole on screen
        TextView button = (TextView) screen.findViewById(R.id.button_speedTest);
        android.graphics.Rect onScreen = new android.graphics.Rect();
        // getGlobalVisibleRect is false when nothing is visible, and a visible rect shorter than
        // the view means it is clipped; equal heights mean the button is shown whole.
        assertTrue(button.isShown() && button.getHeight() > 0 && button.getGlobalVisibleRect(onScreen)
                && onScreen.height() == button.getHeight());
        assertEquals(app.getString(R.string.speedtest_start), button.getText().toString());
        // The first run is started from the dialog shown when the screen opens, not from the
        // button.
        AlertDialog start = ShadowAlertDialog.getLatestAlertDialog();
        start.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        TextView grade = (TextView) screen.findViewById(R.id.text_quality_value);
        awaitGrade(grade);

        assertFalse(((TextView) screen.findViewById(R.id.text_metric_latency)).getText().toString().trim().isEmpty());
        assertFalse(((TextView) screen.findViewById(R.id.text_metric_download)).getText().toString().trim().isEmpty());
        // Upload is checked for the dashed placeholder rather than for emptiness.
        assertFalse(((TextView) screen.findViewById(R.id.text_metric_upload)).getText().toString().contains("---"));
        assertEquals(app.getString(R.string.speedtest_completed_status), ((TextView) screen.findViewById(R.id.text_status)).getText().toString());
        // The grade is shown upper-cased with an English locale, so the expected string is
        // upper-cased the same way.
        assertEquals(app.getString(R.string.excellent).toUpperCase(java.util.Locale.ENGLISH), grade.getText().toString());
        assertEquals(app.getString(R.string.speedtest_restart), button.getText().toString());

        // a tap on the button runs the test again
        final java.util.List<String> states = new java.util.ArrayList<>();
        ((TextView) screen.findViewById(R.id.text_status)).addTextChangedListener(new android.text.TextWatcher() {
            // The watcher records every later status text, so the rerun can be checked for passing
            // through the latency step and ending on completed.
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            public void afterTextChanged(android.text.Editable s) { states.add(s.toString()); }
        });
        button.performClick();
        // awaitGrade waits only while the grade text is empty, so this wait relies on the rerun
        // clearing the grade before it finishes.
        awaitGrade(grade);
        assertTrue(states.toString(), states.contains(app.getString(R.string.speedtest_latency_test_status))
                && states.get(states.size() - 1).equals(app.getString(R.string.speedtest_completed_status)));
    }

    @Test
    public void aRestartedTestDoesNotReplayThePreviousResultOnResume() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ApplicationPrefs.getInstance(app).setActivatedState(2);
        installProfiler(app, LOCAL_SERVERS);
        NetworksActivity home = Robolectric.buildActivity(NetworksActivity.class).setup().get();
        org.robolectric.android.controller.ActivityController<SpeedTestActivity> controller = Robolectric.buildActivity(
                SpeedTestActivity.class, Drawer.open(home, app.getString(R.string.speedtest))).setup();
        SpeedTestActivity screen = controller.get();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitGrade((TextView) screen.findViewById(R.id.text_quality_value));

        screen.findViewById(R.id.button_speedTest).performClick();
        // Pause and resume come right after the restart click; the status must then show the new
        // run's latency step, not the old run's completed status.
        controller.pause().resume();

        assertEquals(app.getString(R.string.speedtest_latency_test_status),
                ((TextView) screen.findViewById(R.id.text_status)).getText().toString());
    }

    private static void awaitGrade(TextView grade) throws InterruptedException {
        // Polls for up to 60 s of wall time. Each round advances the main looper by 200 ms and
        // sleeps 20 ms so work on other threads can progress. It returns on the first non-empty
        // grade, or quietly at the deadline, leaving the asserts to fail.
        long deadline = System.currentTimeMillis() + 60_000;
        while (grade.getText().length() == 0 && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(20);
        }
    }
}
