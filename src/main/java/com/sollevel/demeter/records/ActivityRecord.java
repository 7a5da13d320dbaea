/*
 * Holds one activity detection as two ints and converts it to and from a two-key JSON object.
 * fromJson rebuilds the record through ActivityRecordBuilder, so a decoded record goes through the
 * same constructor as a newly built one.
 */
package com.sollevel.demeter.records;

import com.sollevel.util.OmLogger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One detected activity with its confidence rank: "a" activity code, "c" confidence.
 */
public class ActivityRecord extends BaseRecord {

    private int confidence;
    private int detectedActivity;

    /**
     * BaseRecord copies the builder's time stamps. A record made by fromJson has all three at 0,
     * because the JSON carries none.
     */
    public ActivityRecord(ActivityRecordBuilder builder) {
        super(builder);
        confidence = builder.confidence;
        detectedActivity = builder.detectedActivity;
    }

    @Override
    public JSONObject getJSONObject() {
        JSONObject json = new JSONObject();
        try {
            json.put("a", detectedActivity);
            json.put("c", confidence);
        } catch (JSONException e) {
            OmLogger.e("OM.ActivityRecord", "JSONException:", e.getMessage());
        }
        return json;
    }

    /**
     * Returns null for null input.
     */
    public static ActivityRecord fromJson(JSONObject json) {
        ActivityRecord record = null;
        if (json != null) {
            // optInt returns 0 for a missing or non-numeric key, so an empty object {} decodes to
            // activity 0 with confidence 0.
            record = new ActivityRecordBuilder().addConfidence(json.optInt("c"))
                    .addDetectedActivity(json.optInt("a")).build();
        }
        return record;
    }

    /**
     * Fields that are never added stay 0, and build can be called again to make another record
     * from the same values.
     */
    public static class ActivityRecordBuilder extends RecordBuilder {
        private int confidence;
        private int detectedActivity;

        public ActivityRecordBuilder addConfidence(int confidence) {
            this.confidence = confidence;
            return this;
        }

        public ActivityRecordBuilder addDetectedActivity(int detectedActivity) {
            this.detectedActivity = detectedActivity;
            return this;
        }

        public ActivityRecord build() {
            return new ActivityRecord(this);
        }
    }
}
