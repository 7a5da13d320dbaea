/*
 * Mobile network snapshot with nested per-radio cell lists, converted to and from JSON.
 * getJSONObject writes the scalar keys and then uses putList to add one array per cell type,
 * leaving out empty ones. fromJson reverses this: it first decodes every array into a list, then
 * fills a builder obtained from RecordBuilderFactory. A missing array comes back as an empty list,
 * and getJSONObject omits it again, so a round trip keeps the key layout.
 */
package com.sollevel.demeter.records;

import com.sollevel.util.OmLogger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Mobile network state: roaming "r", radio technology "rt", carrier number "mcn" and the
 * registered cells per radio type ("gsm", "lte", "wcdma", "cdma" arrays). Empty lists are left
 * out.
 */
public class MobileRecord extends BaseRecord {

    private int roamingValue;
    private String radioTechnology;
    private String mobileCarrierNumber;
    private List<GsmRecord> gsmRecords;
    private List<LteRecord> lteRecords;
    private List<WcdmaRecord> wcdmaRecords;
    private List<CdmaRecord> cdmaRecords;

    /**
     * The lists are stored by reference. Changes the caller makes to them after build appear in
     * later getJSONObject output.
     */
    public MobileRecord(MobileRecordBuilder builder) {
        super(builder);
        roamingValue = builder.roamingValue;
        radioTechnology = builder.radioTechnology;
        mobileCarrierNumber = builder.mobileCarrierNumber;
        gsmRecords = builder.gsmRecords;
        lteRecords = builder.lteRecords;
        wcdmaRecords = builder.wcdmaRecords;
        cdmaRecords = builder.cdmaRecords;
    }

    /**
     * Writes a list as a JSON array only when it has at least one element, so a null or empty list
     * leaves the key out. Null elements are skipped: a list [a, null, b] gives an array of two
     * objects.
     */
    private static void putList(JSONObject json, String key, List<? extends BaseRecord> list)
            throws JSONException {
        if (list != null && list.size() > 0) {
            JSONArray array = new JSONArray();
            for (BaseRecord record : list) {
                if (record != null) {
                    array.put(record.getJSONObject());
                }
            }
            json.put(key, array);
        }
    }

    @Override
    public JSONObject getJSONObject() {
        JSONObject json = new JSONObject();
        try {
            // "r" is always written, even as 0. "rt" and "mcn" disappear when null, because
            // JSONObject.put with a null value removes the key.
            json.put("r", roamingValue);
            json.put("rt", radioTechnology);
            json.put("mcn", mobileCarrierNumber);
            putList(json, "gsm", gsmRecords);
            putList(json, "lte", lteRecords);
            putList(json, "wcdma", wcdmaRecords);
            putList(json, "cdma", cdmaRecords);
        } catch (JSONException e) {
            OmLogger.e("OM.MobileRecord", "JSONException:", e.getMessage());
        }
        return json;
    }

    /**
     * Returns null for null input; reads the keys getJSONObject writes.
     */
    public static MobileRecord fromJson(JSONObject json) {
        MobileRecord record = null;
        if (json != null) {
            // The lists start empty rather than null, so a record decoded without, say, "lte"
            // still holds an empty list. getJSONObject then omits that list again.
            List<GsmRecord> gsm = new ArrayList<GsmRecord>();
            List<LteRecord> lte = new ArrayList<LteRecord>();
            List<WcdmaRecord> wcdma = new ArrayList<WcdmaRecord>();
            List<CdmaRecord> cdma = new ArrayList<CdmaRecord>();
            JSONArray a = json.optJSONArray("gsm");
            // Because a != null is part of the loop condition, a missing key gives zero passes.
            // optJSONObject yields null for a non-object element, and whatever GsmRecord.fromJson
            // returns for it is added to the list.
            for (int i = 0; a != null && i < a.length(); i++) {
                gsm.add(GsmRecord.fromJson(a.optJSONObject(i)));
            }
            a = json.optJSONArray("lte");
            for (int i = 0; a != null && i < a.length(); i++) {
                lte.add(LteRecord.fromJson(a.optJSONObject(i)));
            }
            a = json.optJSONArray("wcdma");
            for (int i = 0; a != null && i < a.length(); i++) {
                wcdma.add(WcdmaRecord.fromJson(a.optJSONObject(i)));
            }
            a = json.optJSONArray("cdma");
            for (int i = 0; a != null && i < a.length(); i++) {
                cdma.add(CdmaRecord.fromJson(a.optJSONObject(i)));
            }
            // The factory's builder for code 27 is cast here. The cast holds only if that code
            // gives a MobileRecordBuilder; any other builder type throws ClassCastException.
            MobileRecordBuilder builder = (MobileRecordBuilder) RecordBuilderFactory.createBuilder(27);
            // The null fallback of optString keeps a missing "rt" or "mcn" null instead of an
            // empty string, so re-encoding leaves the key absent as before.
            record = builder.addRoamingValue(json.optInt("r"))
                    .addRadioTechnology(json.optString("rt", null))
                    .addMobileCarrierNumber(json.optString("mcn", null))
                    .addGsmRecords(gsm)
                    .addLteRecords(lte)
                    .addWcdmaRecords(wcdma)
                    .addCdmaRecords(cdma)
                    .build();
        }
        return record;
    }

    /**
     * Unset fields stay 0 or null. Null lists are accepted, because putList skips them.
     */
    public static class MobileRecordBuilder extends RecordBuilder {
        private int roamingValue;
        private String radioTechnology;
        private String mobileCarrierNumber;
        private List<GsmRecord> gsmRecords;
        private List<LteRecord> lteRecords;
        private List<WcdmaRecord> wcdmaRecords;
        private List<CdmaRecord> cdmaRecords;

        public MobileRecordBuilder addRoamingValue(int roamingValue) {
            this.roamingValue = roamingValue;
            return this;
        }

        public MobileRecordBuilder addRadioTechnology(String radioTechnology) {
            this.radioTechnology = radioTechnology;
            return this;
        }

        public MobileRecordBuilder addMobileCarrierNumber(String mobileCarrierNumber) {
            this.mobileCarrierNumber = mobileCarrierNumber;
            return this;
        }

        public MobileRecordBuilder addGsmRecords(List<GsmRecord> gsmRecords) {
            this.gsmRecords = gsmRecords;
            return this;
        }

        public MobileRecordBuilder addLteRecords(List<LteRecord> lteRecords) {
            this.lteRecords = lteRecords;
            return this;
        }

        public MobileRecordBuilder addWcdmaRecords(List<WcdmaRecord> wcdmaRecords) {
            this.wcdmaRecords = wcdmaRecords;
            return this;
        }

        public MobileRecordBuilder addCdmaRecords(List<CdmaRecord> cdmaRecords) {
            this.cdmaRecords = cdmaRecords;
            return this;
        }

        public MobileRecord build() {
            return new MobileRecord(this);
        }
    }
}
