/*
 * Exercises ThemisHandler against its SQLite store themis_db, which the tests also open directly.
 * Before each test a fresh context, the stub server and an installed profile are set up, then a
 * new handler is built. tearDown uninitializes whichever handler the test holds last. One test
 * seeds two expired rows by SQL and fires the maintenance alarm's own intent; the other stores a
 * response, rebuilds the handler and reads the response back.
 */
package com.sollevel.themis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import com.sollevel.conn.wlan.WifiNetwork;
import com.sollevel.demeter.TelemetryTestSupport;
import com.sollevel.network.OMNetwork;

import com.sollevel.conn.ShadowNamedWifiLock;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

import stubs.server.StubServer;

/**
 * The Themis cache's daily maintenance: its alarm drops expired rows of unknown networks. The
 * hotspot lookup that fills the cache is in ThemisFirstStartLookupTest, from the app's start.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = ShadowNamedWifiLock.class)
public class ThemisHandlerTest {

    private Context context;
    private ThemisHandler handler;

    @Before
    public void setUp() throws Exception {
        context = TelemetryTestSupport.freshContext();
        StubServer.start();
        TelemetryTestSupport.installProfile(context);
        handler = new ThemisHandler(context);
    }

    @After
    public void tearDown() {
        if (handler != null) {
            handler.uninitialize();
        }
    }

    @Test
    public void dailyMaintenanceAlarmDropsExpiredUnknownRowsOnly() throws Exception {
        // One second in the past, so both rows below have already expired when the alarm fires.
        long expired = System.currentTimeMillis() - 1000;
        handler.deleteAllCachedData(); // opens (creates) themis_db
        SQLiteDatabase db = SQLiteDatabase.openDatabase(context.getDatabasePath("themis_db").getPath(), null,
                SQLiteDatabase.OPEN_READWRITE);
        // The two rows differ in network and eval_res. Maintenance must remove this
        // 'ipass_unknown' row and keep the 'yes_ipass' row below, although both have expired.
        db.execSQL("INSERT INTO networks_cache (id, mac, ssid, ap_response, expiry_time, eval_res, ttl) "
                + "VALUES ('Rail Onboard-001122334477', '001122334477', 'Rail Onboard', '{}', ?, 'ipass_unknown', 1)",
                new Object[] {expired});
        db.execSQL("INSERT INTO networks_cache (id, mac, ssid, ap_response, expiry_time, eval_res, ttl) "
                + "VALUES ('CityNet Free-001122334455', '001122334455', 'CityNet Free', '{}', ?, 'yes_ipass', 1)",
                new Object[] {expired});
        db.close();
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent maintenance = null;
        // Among all scheduled alarms, finds the one whose saved intent has the maintenance action
        // and requires it to repeat daily. Its intent is then sent by hand instead of waiting a
        // day.
        for (ShadowAlarmManager.ScheduledAlarm alarm : Shadows.shadowOf(alarms).getScheduledAlarms()) {
            Intent intent = Shadows.shadowOf(alarm.operation).getSavedIntent();
            if ("cache_maintenance_action".equals(intent.getAction())) {
                assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
                maintenance = intent;
            }
        }

        context.sendBroadcast(maintenance);

        // The deletion may finish after sendBroadcast returns, so the unknown row's removal is
        // polled. The other expired row is then checked to be still there.
        assertTrue(TelemetryTestSupport.await(() -> TelemetryTestSupport.themisRows(context, "Rail Onboard") == 0, 5000));
        assertEquals(1, TelemetryTestSupport.themisRows(context, "CityNet Free"));
    }

    @Test
    public void storedResponseIsFoundForABssidWithUpperCaseLetters() throws Exception {
        // The BSSID contains upper-case hex letters (AA:BB:CC), which is the case under test. The
        // response is tagged with the network's strippedBssid.
        WifiNetwork network = new WifiNetwork("CityNet Free", "00:11:22:AA:BB:CC", "[ESS]", -58, 2437, "Open");
        ThemisApResponse response = new ThemisApResponse(ThemisApResponse.ProbeSource.REST);
        response.prefix = "CityNet Free";
        response.tags.add(network.strippedBssid);
        handler.updateCache(network, response);
        // The first handler is uninitialized before a second one is built on the same context;
        // tearDown then uninitializes the new one.
        handler.uninitialize();
        handler = new ThemisHandler(context); // its memory cache is empty, so the lookup reads themis_db

        // The lookup goes through an OMNetwork built from the same WifiNetwork and must return the
        // stored response.
        assertNotNull(handler.getCachedResponse(new OMNetwork(network), true));
    }
}
