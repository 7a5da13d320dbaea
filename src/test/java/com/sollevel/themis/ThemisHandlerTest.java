package com.sollevel.themis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.sollevel.bus.EventCenter;
import com.sollevel.conn.ConnectionManager;
import com.sollevel.conn.wlan.WifiNetwork;
import com.sollevel.demeter.TelemetryTestSupport;
import com.sollevel.events.OMThemisFindAPResponseEvent;
import com.sollevel.network.OMNetwork;
import com.sollevel.statemachine.StateMachine;
import com.sollevel.subscriber.EventSubscriber;

import com.sollevel.conn.ShadowNamedWifiLock;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.server.StubServer;
import stubs.server.TelemetryStub;

/**
 * Hotspot lookup for scanned networks while on Wi-Fi: the REST query to the stand-in's hotspot
 * table, the answer broadcast with status 200 and kept in themis_db, and the next lookup of the
 * same network served from the cache.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = ShadowNamedWifiLock.class)
public class ThemisHandlerTest {

    private Context context;
    private ThemisHandler handler;
    private final List<OMThemisFindAPResponseEvent> answers = new CopyOnWriteArrayList<OMThemisFindAPResponseEvent>();

    /** ConnectionManager reports Wi-Fi connected when its machine is in its connected state. */
    private static void wifiConnected(Context context) throws Exception {
        ConnectionManager cm = ConnectionManager.getInstance(context);
        Field connected = ConnectionManager.class.getDeclaredField("wifiConnectedState");
        connected.setAccessible(true);
        Field current = StateMachine.class.getDeclaredField("currentState");
        current.setAccessible(true);
        current.set(cm, connected.get(cm));
    }

    @Before
    public void setUp() throws Exception {
        context = TelemetryTestSupport.freshContext();
        StubServer.start();
        TelemetryTestSupport.installProfile(context);
        wifiConnected(context);
        EventCenter.getInstance().subscribe(OMThemisFindAPResponseEvent.class,
                new EventSubscriber<OMThemisFindAPResponseEvent>() {
                    @Override
                    public void onEvent(OMThemisFindAPResponseEvent event) {
                        answers.add(event);
                    }
                });
        handler = new ThemisHandler(context);
    }

    @After
    public void tearDown() {
        if (handler != null) {
            handler.uninitialize();
        }
    }

    private static ArrayList<OMNetwork> scan() {
        ArrayList<OMNetwork> list = new ArrayList<OMNetwork>();
        list.add(new OMNetwork(new WifiNetwork("CityNet Free", "00:11:22:33:44:55", "[ESS]", -55, 2437, "Open")));
        return list;
    }

    private static boolean answered(OMThemisFindAPResponseEvent e) {
        return e.getResponseCode() == 200 && e.getScanListResponse() != null && e.getScanListResponse().size() == 1
                && "CityNet Free".equals(e.getScanListResponse().get(0).prefix);
    }

    @Test
    public void scannedNetworkIsLookedUpOverRestCachedAndThenServedFromCache() throws Exception {
        int queriesBefore = TelemetryStub.apQueries().size();
        ArrayList<OMNetwork> scan = scan();

        handler.postProcessNetworks(scan);

        assertTrue(TelemetryTestSupport.await(() -> !answers.isEmpty() && answered(answers.get(0)), 10000));
        assertEquals(queriesBefore + 1, TelemetryStub.apQueries().size());
        ThemisApResponse response = answers.get(0).getScanListResponse().get(0);
        assertEquals("GI", response.getThemisNetworksResponse().get(0).timeStamp);

        // NetworkService hands each answer for a network it holds back to the cache
        WifiNetwork network = scan.get(0).getWifiNetworks().get(0);
        handler.updateCache(network, response);
        assertEquals(1, cachedRows());
        network.setThemisRankingStatus(-1);
        answers.clear();

        handler.postProcessNetworks(scan);

        assertTrue(TelemetryTestSupport.await(() -> !answers.isEmpty() && answered(answers.get(0)), 5000));
        assertEquals("answered from the cache", queriesBefore + 1, TelemetryStub.apQueries().size());
    }

    @Test
    public void dailyMaintenanceAlarmDropsExpiredUnknownRowsOnly() throws Exception {
        long expired = System.currentTimeMillis() - 1000;
        handler.deleteAllCachedData(); // opens (creates) themis_db
        SQLiteDatabase db = SQLiteDatabase.openDatabase(context.getDatabasePath("themis_db").getPath(), null,
                SQLiteDatabase.OPEN_READWRITE);
        db.execSQL("INSERT INTO networks_cache (id, mac, ssid, ap_response, expiry_time, eval_res, ttl) "
                + "VALUES ('Rail Onboard-001122334477', '001122334477', 'Rail Onboard', '{}', ?, 'ipass_unknown', 1)",
                new Object[] {expired});
        db.execSQL("INSERT INTO networks_cache (id, mac, ssid, ap_response, expiry_time, eval_res, ttl) "
                + "VALUES ('CityNet Free-001122334455', '001122334455', 'CityNet Free', '{}', ?, 'yes_ipass', 1)",
                new Object[] {expired});
        db.close();
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent maintenance = null;
        for (ShadowAlarmManager.ScheduledAlarm alarm : Shadows.shadowOf(alarms).getScheduledAlarms()) {
            Intent intent = Shadows.shadowOf(alarm.operation).getSavedIntent();
            if ("cache_maintenance_action".equals(intent.getAction())) {
                assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
                maintenance = intent;
            }
        }

        context.sendBroadcast(maintenance);

        assertTrue(TelemetryTestSupport.await(() -> rows("Rail Onboard") == 0, 5000));
        assertEquals(1, rows("CityNet Free"));
    }

    private int cachedRows() {
        return rows("CityNet Free");
    }

    private int rows(String ssid) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(context.getDatabasePath("themis_db").getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
        try (Cursor c = db.rawQuery("SELECT ssid FROM networks_cache WHERE ssid = ?", new String[] {ssid})) {
            return c.getCount();
        } finally {
            db.close();
        }
    }
}
