package com.sollevel.aid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sollevel.accumulator.GroupAccumulator;
import com.sollevel.activation.ConnectionSource;
import com.sollevel.activation.ConnectionStatus;
import com.sollevel.bus.EventCenter;
import com.sollevel.config.ApplicationPrefs;
import com.sollevel.conn.wlan.WifiNetwork;
import com.sollevel.demeter.TelemetryTestSupport;
import com.sollevel.events.OMConnectionResultEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.LogServiceStub;
import stubs.server.StubServer;

/**
 * The advertising-id record from the program's start: App -> SDK initialize -> provisioning completed ->
 * NetworkQualityController starts AidRecordManager; the client id the provisioning stand-in issues then sends the
 * record to the AID feed. The advertising-id client hands the same id on once in seven days, so a later connection
 * sends it again only when the last fetch is older than that.
 */
@RunWith(RobolectricTestRunner.class)
public class AidRecordManagerTest {

    @Test
    public void startSendsTheRecordWithTheIssuedClientIdAndAConnectionAfterSevenDaysSendsItAgain() throws Exception {
        StubServer.start();
        LogServiceStub.reset();
        Context context = TelemetryTestSupport.startedApp();
        assertTrue("record from the start", TelemetryTestSupport.await(() -> LogServiceStub.aidRecords().size() == 1, 10000));

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        JsonObject record = JsonParser.parseString(LogServiceStub.aidRecords().get(0)).getAsJsonObject();
        assertEquals(ApplicationPrefs.getInstance(context).getClientID(), record.get("cid").getAsString());
        assertEquals(prefs.getString("aid", null), record.get("id").getAsString());

        prefs.edit().putLong("api_access_time_ms", System.currentTimeMillis() - 8 * 24 * 3600 * 1000L).commit();
        WifiNetwork network = new WifiNetwork("CityNet Free", "00:11:22:33:44:55", "[ESS]", -55, 2437, "Open");
        EventCenter.getInstance().broadcast(new OMConnectionResultEvent(ConnectionStatus.CONNECTED, network,
                ConnectionSource.USER_CONN, 0, new GroupAccumulator("ConnectionInfo"), "s1", "s1-0", null));
        assertTrue("record on the connection", TelemetryTestSupport.await(() -> LogServiceStub.aidRecords().size() == 2, 10000));
    }
}
