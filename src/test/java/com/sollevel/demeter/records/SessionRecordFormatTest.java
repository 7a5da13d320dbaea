/*
 * Builds one complete session record from nested factory builders and checks how it is stored and
 * queued. The stored JSON must rebuild unchanged through SessionRecord.fromJson. Saved cell usage
 * passed in on reload must show up under the usage key. toEncoded must give Base64 of gzipped JSON
 * inside a one-key wrapper. A separate case checks that an inactive record built without a rating
 * writes no "ra" key. Each test calls sampleSession for its own fresh record, so no state carries
 * from one test to the next.
 */
package com.sollevel.demeter.records;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.util.Base64;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.GZIPInputStream;

/**
 * A session record kept in prefs between connections is read back through the builders the
 * factory hands out, and the record written to the queue is the gzip+Base64 JSON under its type.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SessionRecordFormatTest {

    /**
     * Records are nested bottom-up: the GSM identity goes into a GSM record, then into a mobile
     * record; the network record goes into a scan list, and both end in one scan record. That scan
     * record joins the device, network and access point records in the session. Each factory id is
     * cast to the builder the test expects, so an id mapped to a different builder fails here with
     * a ClassCastException.
     */
    private static SessionRecord sampleSession() {
        NetworkRecord net = ((NetworkRecord.Builder) RecordBuilderFactory.createBuilder(7))
                .addSSID("CityNet Free").addBSSID("00:11:22:33:44:55").addSecurity("[ESS]")
                .addFrequency("2437:MHz").addSignalStrength(-60).addHidden(false)
                .addLinkSpeed("54:Mbps").addNoConnectReason(0).addAuthType("Open").build();
        GsmIdentityRecord gsmId = ((GsmIdentityRecord.GsmIdentityRecordBuilder) RecordBuilderFactory.createBuilder(15))
                .addCellId(42).addAreaCode(7).addCountryCode(262).addNetworkCode(1).build();
        GsmRecord.GsmRecordBuilder gsmBuilder = (GsmRecord.GsmRecordBuilder) RecordBuilderFactory.createBuilder(23);
        gsmBuilder.addTimeStamp(1000L);
        GsmRecord gsm = gsmBuilder.addIdentityRecord(gsmId).build();
        MobileRecord mobile = ((MobileRecord.MobileRecordBuilder) RecordBuilderFactory.createBuilder(27))
                .addRoamingValue(0).addRadioTechnology("LTE").addMobileCarrierNumber("26201")
                .addGsmRecords(Arrays.asList(gsm)).build();
        ScanListRecord scanList = ((ScanListRecord.Builder) RecordBuilderFactory.createBuilder(13))
                .addNetworkList(Arrays.asList(net)).build();
        ScanRecord.Builder scanBuilder = (ScanRecord.Builder) RecordBuilderFactory.createBuilder(12);
        scanBuilder.addTimeStamp(2000L);
        ScanRecord scan = scanBuilder.addScanListRecord(scanList).addMobileRecord(mobile).build();
        // The access point record is built directly, not through the factory, and its BSSID
        // differs from the network record's only in the last octet.
        AccessPointRecord ap = new AccessPointRecord.AccessPointRecordBuilder().addSSID("CityNet Free")
                .addBSSID("00:11:22:33:44:66").addFrequency("2412.0").addSignalStrength(-70).build();
        // Copied into an ArrayList, as the access point list is below, because Arrays.asList alone
        // gives a fixed-size list.
        List<ScanRecord> scans = new ArrayList<ScanRecord>(Arrays.asList(scan));
        SessionRecord.SessionRecordBuilder builder =
                (SessionRecord.SessionRecordBuilder) RecordBuilderFactory.createBuilder(30);
        builder.addStartTimeStamp(5000L).addEndTimeStamp(9000L);
        DeviceRecord device = ((DeviceRecord.DeviceRecordBuilder) RecordBuilderFactory.createBuilder(0))
                .addInstallId("123456789").addOS("Android").addOSVersion("15").build();
        return builder.addBaseSessionId("base-1").addDeviceRecord(device).addRating(4).addNetworkRecord(net).addScanRecords(scans)
                .addAPRecords(new ArrayList<AccessPointRecord>(Arrays.asList(ap))).build();
    }

    @Test
    public void storedSessionWithScansAndHopOnAccessPointsReadsBackUnchanged() {
        JSONObject stored = sampleSession().getJSONObject();

        // Null is passed for the saved cell usage list and for the last argument, so the rebuilt
        // record has only the stored JSON to go on.
        SessionRecord reloaded = SessionRecord.fromJson(stored, null, null);

        // Comparing the whole toString output checks every key and value in order. The contains
        // checks make sure the access point and scan lists were written at all, so a record
        // missing both cannot pass.
        assertEquals(stored.toString(), reloaded.getJSONObject().toString());
        assertTrue(stored.toString().contains("\"aps\""));
        assertTrue(stored.toString().contains("\"scans\""));
    }

    @Test
    public void storedSessionWithoutUsageTakesTheSavedCellUsage() throws Exception {
        CellUsageRecord cell = new CellUsageRecord.CellUsageRecordBuilder().setCarrier("26201")
                .setRadioTech("LTE").setReceivedBytes(2048).setTransferredBytes(512).build();
        JSONObject stored = sampleSession().getJSONObject();

        // sampleSession adds no usage of its own, so the single saved CellUsageRecord must appear
        // under usg.cellusg. A count of exactly one also shows it was not added twice.
        SessionRecord reloaded = SessionRecord.fromJson(stored, new ArrayList<CellUsageRecord>(Arrays.asList(cell)), null);

        JSONObject usage = reloaded.getJSONObject().getJSONObject("usg");
        assertEquals(1, usage.getJSONArray("cellusg").length());
    }

    @Test
    public void queuedRecordIsGzippedBase64JsonUnderItsType() throws Exception {
        SessionRecord session = sampleSession();

        // The type string passed here becomes the only key of the wrapping JSON object.
        String encoded = session.toEncoded("session");

        // Decoding reverses the encoding step by step: Base64 with NO_WRAP, then gunzip, then
        // parse the bytes as UTF-8 JSON.
        byte[] zipped = Base64.decode(encoded, Base64.NO_WRAP);
        GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(zipped));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        int n;
        // Copies 1024-byte chunks until read signals the end of the stream.
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        JSONObject wrapper = new JSONObject(out.toString("UTF-8"));
        // The session JSON must be the wrapper's single value, under "session", and match
        // getJSONObject text for text.
        assertEquals(1, wrapper.length());
        assertEquals(session.getJSONObject().toString(), wrapper.getJSONObject("session").toString());
    }

    @Test
    public void inactiveRecordWithoutRatingWritesNoRating() {
        DeviceRecord device = ((DeviceRecord.DeviceRecordBuilder) RecordBuilderFactory.createBuilder(0))
                .addInstallId("123456789").addOS("Android").addOSVersion("15").build();
        // An empty scan list and no addRating call: the record must leave out the "ra" key
        // entirely rather than write a default.
        InActiveRecord inactive = ((InActiveRecord.InActiveRecordBuilder) RecordBuilderFactory.createBuilder(14))
                .addDeviceRecord(device).addScanRecords(new ArrayList<ScanRecord>()).build();

        assertFalse(inactive.getJSONObject().has("ra"));
    }
}
