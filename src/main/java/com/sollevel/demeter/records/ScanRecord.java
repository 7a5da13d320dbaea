/*
 * Combines one scan's time stamp with up to four nested records: network list, location, serving
 * cells and activity. getJSONObject nests each present part's own JSON under a short key, and
 * fromJson rebuilds each part through that class's fromJson and the type-12 builder. Both methods
 * must use the same keys, or a round trip loses parts.
 */
package com.sollevel.demeter.records;

import com.sollevel.util.OmLogger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One scan: its time "t", the scanned networks "sl", the location "gp", the serving cells "mb"
 * and the detected activity "ar". Parts that are null are left out.
 */
public class ScanRecord extends BaseRecord {

    private ScanListRecord scanListRecord;
    private GeoRecord geoRecord;
    private MobileRecord mobileRecord;
    private ActivityRecognitionRecord activityRecognitionRecord;

    public ScanRecord(Builder builder) {
        super(builder);
        scanListRecord = builder.scanListRecord;
        geoRecord = builder.geoRecord;
        mobileRecord = builder.mobileRecord;
        activityRecognitionRecord = builder.activityRecognitionRecord;
    }

    @Override
    public JSONObject getJSONObject() {
        JSONObject json = new JSONObject();
        try {
            // "t" comes from the inherited timeStamp and is written even when every nested part is
            // null.
            json.put("t", timeStamp);
            if (scanListRecord != null) {
                json.put("sl", scanListRecord.getJSONObject());
            }
            if (geoRecord != null) {
                json.put("gp", geoRecord.getJSONObject());
            }
            if (mobileRecord != null) {
                json.put("mb", mobileRecord.getJSONObject());
            }
            if (activityRecognitionRecord != null) {
                json.put("ar", activityRecognitionRecord.getJSONObject());
            }
        } catch (JSONException e) {
            OmLogger.e("OM.ScanRecord", "JSONException:", e.getMessage());
        }
        return json;
    }

    /**
     * Returns null for null input; reads the keys getJSONObject writes.
     */
    public static ScanRecord fromJson(JSONObject json) {
        ScanRecord record = null;
        if (json != null) {
            // 12 must stay this class's number in RecordBuilderFactory, or the cast throws
            // ClassCastException.
            Builder builder = (Builder) RecordBuilderFactory.createBuilder(12);
            // optLong gives 0 when "t" is missing or not a number, so the time stamp reads back as
            // 0 rather than failing.
            builder.addTimeStamp(json.optLong("t"));
            // optJSONObject gives null for a missing or non-object key. ScanListRecord.fromJson
            // turns null into null, so a scan without "sl" keeps scanListRecord null and
            // getJSONObject leaves that key out again.
            builder.addScanListRecord(ScanListRecord.fromJson(json.optJSONObject("sl")))
                    .addGeoRecord(GeoRecord.fromJson(json.optJSONObject("gp")))
                    .addMobileRecord(MobileRecord.fromJson(json.optJSONObject("mb")))
                    .addActivityRecognitionRecord(
                            ActivityRecognitionRecord.fromJson(json.optJSONObject("ar")));
            record = builder.build();
        }
        return record;
    }

    public static class Builder extends RecordBuilder {
        private ScanListRecord scanListRecord;
        private GeoRecord geoRecord;
        private MobileRecord mobileRecord;
        private ActivityRecognitionRecord activityRecognitionRecord;

        public Builder addScanListRecord(ScanListRecord scanListRecord) {
            this.scanListRecord = scanListRecord;
            return this;
        }

        public Builder addGeoRecord(GeoRecord geoRecord) {
            this.geoRecord = geoRecord;
            return this;
        }

        public Builder addMobileRecord(MobileRecord mobileRecord) {
            this.mobileRecord = mobileRecord;
            return this;
        }

        public Builder addActivityRecognitionRecord(ActivityRecognitionRecord record) {
            this.activityRecognitionRecord = record;
            return this;
        }

        public ScanRecord build() {
            return new ScanRecord(this);
        }
    }
}
