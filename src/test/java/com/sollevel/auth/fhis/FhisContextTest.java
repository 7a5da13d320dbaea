package com.sollevel.auth.fhis;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.sollevel.auth.AuthTestSupport;
import com.sollevel.auth.fhis.db.FhisDbHelper;
import com.sollevel.auth.fhis.db.NetworkId;
import com.sollevel.util.AmIOnEntry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;

import stubs.server.PortalStub;
import stubs.server.StubServer;
import stubs.server.WebStub;

/**
 * Job 3 (FHIS v1): the portal page found from the AmIOn URL is matched against the footprints stored for the SSID
 * in fhis.sqlite, the matched http action is run and checked, and the connectivity test ends the login.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FhisContextTest {

    private Context context;
    private AuthTestSupport.Notifications notes;
    private FhisContext fhis;

    @Before
    public void setUp() throws Exception {
        context = AuthTestSupport.start();
        // the db helper is a singleton bound to the database file of the first test's application
        Field instance = FhisDbHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        WebStub.setOnline(false);
        notes = AuthTestSupport.listen();
    }

    @After
    public void tearDown() {
        if (fhis != null) {
            fhis.uninitialize();
        }
        WebStub.setOnline(true);
    }

    private void storeFootprint(String ssid, String actionUrl) {
        File file = context.getDatabasePath("fhis.sqlite");
        file.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        db.execSQL("CREATE TABLE IF NOT EXISTS fhis_config (ssid TEXT, level INTEGER, config TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS fhis_version (id INTEGER, delimiter TEXT, version TEXT)");
        ContentValues row = new ContentValues();
        row.put("ssid", ssid);
        row.put("level", 1);
        row.put("config", "{\"footprints\":[{\"regex\":\"Please log in\",\"actionid\":\"a1\"}],"
                + "\"actions\":[{\"id\":\"a1\",\"actionType\":\"http\",\"action\":\"" + actionUrl + "\","
                + "\"method\":\"get\",\"respregex\":\"connected\"}]}");
        db.insert("fhis_config", null, row);
        db.close();
    }

    private void login(String ssid) {
        fhis = new FhisContext(context);
        fhis.initialize();
        NetworkId id = new NetworkId();
        id.setSsid(ssid);
        id.setBssid("a0:b1:c2:d3:e4:f5");
        ArrayList<AmIOnEntry> amIOn = new ArrayList<>();
        amIOn.add(new AmIOnEntry(AuthTestSupport.AMION_URL, WebStub.EXPECTED_TEXT, "FhisTest"));
        fhis.login(new FHISLoginRequest(id, amIOn));
    }

    @Test
    public void matchedFootprintActionLogsInAndTheAmIOnTestConfirmsIt() throws Exception {
        storeFootprint("CafeFree", StubServer.BASE_URL + "/portal/fhis/accept?terms=yes");

        login("CafeFree");

        assertTrue(AuthTestSupport.await(() -> notes.has(FHISAuthNotification.class, 22000), 20000));
        assertTrue(PortalStub.REQUESTS.contains("GET /portal/fhis/accept"));
        assertTrue(WebStub.isOnline());
    }

    @Test
    public void refusedActionFailsWithoutConnecting() throws Exception {
        storeFootprint("CafeLocked", StubServer.BASE_URL + "/portal/fhis/accept?terms=no");

        login("CafeLocked");

        assertTrue(AuthTestSupport.await(() -> notes.has(FHISAuthNotification.class, 17001), 20000));
        assertFalse(notes.has(FHISAuthNotification.class, 22000));
        assertFalse(WebStub.isOnline());
    }
}
