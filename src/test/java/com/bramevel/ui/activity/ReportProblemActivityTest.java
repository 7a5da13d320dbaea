/*
 * Drives the problem-report screen under Robolectric and checks what reaches the stub server. Each
 * test starts the stub server and initializes LSCore in setUp. The report helper opens the screen
 * with a serialized hotspot, ticks the second box and submits. The tests then poll the static
 * HotspotSearchStub.REPORTS list, or the queue file, until the background work shows up. Because
 * REPORTS outlives a single test, each test first records its size and reads only the entries
 * after that index.
 */
package com.bramevel.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.Button;
import android.widget.CheckBox;

import com.bramevel.LSCore;
import com.bramevel.LSHotspot;
import com.bramevel.ui.R;
import com.bramevel.util.ILSLogger;
import com.sollevel.conn.ConnTestSupport;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import stubs.server.HotspotSearchStub;
import stubs.server.StubServer;

/** A problem report is sent when online, queued to a file when offline and resent when the network is back. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ReportProblemActivityTest {

    /**
     * Logger whose four methods discard every message; it is package-visible because
     * SavedLocationsActivityTest passes it to LSCore.initialize too.
     */
    static final ILSLogger NO_LOG = new ILSLogger() {
        @Override public void v(String t, String m) { }
        @Override public void d(String t, String m) { }
        @Override public void i(String t, String m) { }
        @Override public void e(String t, String m) { }
    };

    private Application app;

    @Before
    public void setUp() {
        StubServer.start();
        app = RuntimeEnvironment.getApplication();
        LSCore.initialize("test-key", null, app, NO_LOG, "Product");
    }

    /**
     * Builds a JSON object with a UID, name and coordinates, parses it with Gson into an LSHotspot
     * and serializes it back with toJsonString. The extra therefore carries the form LSHotspot
     * writes itself.
     */
    private static String hotspotJson(String uid) throws Exception {
        return new com.google.gson.Gson().fromJson(new JSONObject().put("UID", uid).put("SiteName", "Riverside Hotel")
                .put("Latitude", 51.508).put("Longitude", -0.118).toString(), LSHotspot.class).toJsonString();
    }

    /** Ticks the second problem ("not working") and submits; returns the finished activity. */
    private ReportProblemActivity report(String uid) throws Exception {
        Intent intent = new Intent(app, ReportProblemActivity.class).putExtra("LSHOTSPOT", hotspotJson(uid));
        ReportProblemActivity activity = Robolectric.buildActivity(ReportProblemActivity.class, intent).setup().get();
        Button submit = (Button) activity.findViewById(R.id.submit);
        // The submit button starts disabled and only becomes enabled once a problem box is ticked;
        // clicking check2 is what enables it here.
        assertFalse(submit.isEnabled());
        ((CheckBox) activity.findViewById(R.id.check2)).performClick();
        assertTrue(submit.isEnabled());
        submit.performClick();
        // The activity is already finishing right after the click, before the background send has
        // finished, so callers must wait separately.
        assertTrue(activity.isFinishing());
        return activity;
    }

    /** Waits for the background submission to end and its result to be posted. */
    private static void waitForTasks(int reports) throws InterruptedException {
        // Polls at most 200 times 25 ms, about 5 s, until REPORTS holds the expected count; a
        // timeout does not fail here, the caller's assertions do.
        for (int i = 0; i < 200 && HotspotSearchStub.REPORTS.size() < reports; i++) Thread.sleep(25);
        // The extra pause and the main-looper idle let the result posted back from the background
        // task run, such as the success toast.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private File queueFile() {
        // Offline reports are queued as a JSON array in hsf_feedback.json inside the app's private
        // MEM_TEMP_DIR directory.
        return new File(app.getDir("MEM_TEMP_DIR", Context.MODE_PRIVATE), "hsf_feedback.json");
    }

    @Test
    public void aReportIsSentWhenOnline() throws Exception {
        int before = HotspotSearchStub.REPORTS.size();
        report("HS-1002");
        waitForTasks(before + 1);
        JSONObject sent = new JSONObject(HotspotSearchStub.REPORTS.get(before));
        assertEquals("HS-1002", sent.getString("UID"));
        // Ticking check2 sends "hotspot_not_working" as the first entry of the ProblemType array.
        assertEquals("hotspot_not_working", sent.getJSONArray("ProblemType").getString(0));
        assertEquals("Android", sent.getString("Platform"));
        assertEquals(app.getString(R.string.ls_feedback), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aProblemTickedBeforeARotationIsStillReported() throws Exception {
        Intent intent = new Intent(app, ReportProblemActivity.class).putExtra("LSHOTSPOT", hotspotJson("HS-1003"));
        ActivityController<ReportProblemActivity> screen = Robolectric.buildActivity(ReportProblemActivity.class, intent).setup();
        ((CheckBox) screen.get().findViewById(R.id.check2)).performClick();
        // Recreating the activity stands in for a rotation; the tick must survive it, or submit
        // would stay disabled on the new instance.
        screen.recreate();
        Button submit = (Button) screen.get().findViewById(R.id.submit);
        assertTrue(submit.isEnabled());
        int before = HotspotSearchStub.REPORTS.size();
        submit.performClick();
        // Waits up to 10 000 ms for a new entry through ConnTestSupport.await instead of the fixed
        // polling in waitForTasks.
        assertTrue(ConnTestSupport.await(() -> HotspotSearchStub.REPORTS.size() > before, 10_000));
        JSONObject sent = new JSONObject(HotspotSearchStub.REPORTS.get(before));
        assertEquals("hotspot_not_working", sent.getJSONArray("ProblemType").getString(0));
    }

    @Test
    public void anOfflineReportIsQueuedAndResentWhenTheNetworkComesBack() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is kept so it can be restored later; when there is none, a connected
        // mobile network is built instead.
        NetworkInfo mobile = cm.getActiveNetworkInfo();
        // With no active network the screen treats the device as offline and writes the report to
        // the queue file.
        shadowOf(cm).setActiveNetworkInfo(null);
        int before = HotspotSearchStub.REPORTS.size();
        report("HS-3001");
        // Allows up to 400 times 25 ms, about 10 s, for the queue file to appear with content.
        for (int i = 0; i < 400 && (!queueFile().exists() || queueFile().length() == 0); i++) Thread.sleep(25);
        shadowOf(Looper.getMainLooper()).idle();
        JSONArray queued = new JSONArray(new String(Files.readAllBytes(queueFile().toPath()), StandardCharsets.UTF_8));
        assertEquals(1, queued.length());
        assertEquals("HS-3001", queued.getJSONObject(0).getString("UID"));
        // The stub's count is unchanged, so nothing was sent while offline.
        assertEquals(before, HotspotSearchStub.REPORTS.size());

        // connectivity is back: the map screen, on resume, resends what the file holds and empties it
        shadowOf(cm).setActiveNetworkInfo(mobile != null ? mobile : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        Robolectric.buildActivity(MapsActivity.class).setup();
        waitForTasks(before + 1);
        assertEquals("HS-3001", new JSONObject(HotspotSearchStub.REPORTS.get(before)).getString("UID"));
        String left = "";
        // Rereads the file up to 200 times, idling the main looper between reads; an empty file
        // and an empty JSON array both count as emptied.
        for (int i = 0; i < 200; i++, Thread.sleep(25), shadowOf(Looper.getMainLooper()).idle()) {
            left = new String(Files.readAllBytes(queueFile().toPath()), StandardCharsets.UTF_8).trim();
            if (left.isEmpty() || new JSONArray(left).length() == 0) break;
        }
        // The leftover file text is the failure message, so a failure shows what stayed queued.
        assertTrue(left, left.isEmpty() || new JSONArray(left).length() == 0);
    }
}
