/*
 * Checks how AidRecordCreator delivers an advertising-id record: posted as JSON when the feed URL
 * is reachable, or stored in ApplicationPrefs as pending when the send fails. submit works
 * asynchronously, so both tests poll with ConnTestSupport.await before asserting.
 */
package com.sollevel.aid;

import static com.sollevel.conn.ConnTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sollevel.config.ApplicationPrefs;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;


import stubs.server.LogServiceStub;
import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AidRecordCreatorTest {

    private Context context;

    @BeforeClass
    public static void server() {
        // Started once for the class; LogServiceStub.reset in setUp clears the received records
        // between tests.
        StubServer.start();
    }

    @Before
    public void setUp() {
        LogServiceStub.reset();
        context = RuntimeEnvironment.getApplication();
    }

    /**
     * The device object that submit embeds as dv in the record.
     */
    private static JsonObject device() {
        JsonObject dv = new JsonObject();
        dv.addProperty("model", "robolectric");
        return dv;
    }

    @Test
    public void recordIsPostedToTheAidFeedAsJson() throws Exception {
        AidRecordCreator creator = new AidRecordCreator(context, StubServer.BASE_URL + "/logs/aid");
        // Taken before submit so the record's t timestamp can be checked as not earlier than this.
        long before = System.currentTimeMillis();
        creator.submit("ad-123", true, "CID42", device());
        await(() -> LogServiceStub.aidRecords().size() == 1, 10000);

        assertEquals(1, LogServiceStub.aidRecords().size());
        JsonObject record = JsonParser.parseString(LogServiceStub.aidRecords().get(0)).getAsJsonObject();
        // The record uses short field names (ty, ver, id, lat, cid, dv, t), and each is checked
        // against what submit was given.
        assertEquals("adid", record.get("ty").getAsString());
        assertEquals("1.0", record.get("ver").getAsString());
        assertEquals("ad-123", record.get("id").getAsString());
        assertTrue(record.get("lat").getAsBoolean());
        assertEquals("CID42", record.get("cid").getAsString());
        assertEquals("robolectric", record.getAsJsonObject("dv").get("model").getAsString());
        assertTrue(record.get("t").getAsLong() >= before);
    }

    @Test
    public void aRecordThatCannotBeSentIsKeptAsPendingForTheNextTry() throws Exception {
        // The send fails here instead of reaching LogServiceStub, which the last assertion
        // confirms.
        AidRecordCreator creator = new AidRecordCreator(context, "http://127.0.0.1:1/logs/aid"); // nothing listens there
        creator.submit("ad-9", false, "CID1", device());
        await(() -> ApplicationPrefs.getInstance(context).getPendingAdIdRecord() != null, 10000);

        String pending = ApplicationPrefs.getInstance(context).getPendingAdIdRecord();
        assertNotNull(pending);
        // The pending value is the serialized record itself, so the id given to submit appears in
        // it.
        assertTrue(pending.contains("\"id\":\"ad-9\""));
        assertTrue(LogServiceStub.aidRecords().isEmpty());
    }
}
