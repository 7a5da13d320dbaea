package com.sollevel.demeter.records;

import org.json.JSONException;
import org.json.JSONObject;

import com.sollevel.util.ZipUtil;

/**
 * Base of every Demeter record: the three time stamps a builder may set, the record's own JSON
 * form and the encoded form written into the payload of a Demeter SQM record.
 */
public abstract class BaseRecord {

    protected long timeStamp;
    protected long startTimeStamp;
    protected long endTimeStamp;

    /**
     * A null builder (KronosResponseRecord) leaves all time stamps at 0.
     */
    public BaseRecord(RecordBuilder builder) {
        if (builder != null) {
            timeStamp = builder.timeStamp;
            startTimeStamp = builder.startTimeStamp;
            endTimeStamp = builder.endTimeStamp;
        }
    }

    public abstract JSONObject getJSONObject();

    /**
     * The record's JSON under its type name ("active", "session", "inactive", "hb"), gzip
     * compressed and Base64 encoded on one line, as RecordContextBuilder encodes page content.
     * Returns null when the record has no JSON.
     */
    public String toEncoded(String type) {
        JSONObject json = getJSONObject();
        if (json == null) {
            return null;
        }
        JSONObject wrapper = new JSONObject();
        try {
            wrapper.put(type, json);
        } catch (JSONException e) {
            return null;
        }
        return android.util.Base64.encodeToString(ZipUtil.compress(wrapper.toString()),
                android.util.Base64.NO_WRAP);
    }

    public static class RecordBuilder {
        private long timeStamp;
        private long startTimeStamp;
        private long endTimeStamp;

        public RecordBuilder addTimeStamp(long timeStamp) {
            this.timeStamp = timeStamp;
            return this;
        }

        public RecordBuilder addStartTimeStamp(long startTimeStamp) {
            this.startTimeStamp = startTimeStamp;
            return this;
        }

        public RecordBuilder addEndTimeStamp(long endTimeStamp) {
            this.endTimeStamp = endTimeStamp;
            return this;
        }
    }
}
