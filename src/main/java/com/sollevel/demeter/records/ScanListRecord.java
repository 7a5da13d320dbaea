/*
 * Wraps a list of NetworkRecord objects as one record. getJSONObject writes each non-null entry's
 * JSON into the "nl" array, and fromJson reads that array back through NetworkRecord.fromJson and
 * the type-13 builder. The record keeps the builder's list reference as it is, so later changes to
 * that list show up in the record's JSON.
 */
package com.sollevel.demeter.records;

import com.sollevel.util.OmLogger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The networks of one scan, written as the array "nl" of network records.
 */
public class ScanListRecord extends BaseRecord {

    private List<NetworkRecord> networkList;

    public ScanListRecord(Builder builder) {
        super(builder);
        networkList = builder.networkList;
    }

    @Override
    public JSONObject getJSONObject() {
        JSONObject json = new JSONObject();
        try {
            JSONArray array = new JSONArray();
            // A null list still produces the "nl" key with an empty array.
            if (networkList != null) {
                for (NetworkRecord record : networkList) {
                    // Null entries (no builder) are skipped.
                    if (record != null) {
                        array.put(record.getJSONObject());
                    }
                }
            }
            json.put("nl", array);
        } catch (JSONException e) {
            OmLogger.e("OM.ScanListRecord", "JSONException:", e.getMessage());
        }
        return json;
    }

    /**
     * Returns null for null input.
     */
    public static ScanListRecord fromJson(JSONObject json) {
        ScanListRecord record = null;
        if (json != null) {
            List<NetworkRecord> list = new ArrayList<NetworkRecord>();
            JSONArray array = json.optJSONArray("nl");
            // optJSONArray gives null when "nl" is missing or is not an array, which leaves the
            // list empty but still builds a record.
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    // optJSONObject gives null for entries that are not objects. Any entry for
                    // which NetworkRecord.fromJson returns null is dropped, so the list can be
                    // shorter than the array.
                    NetworkRecord nr = NetworkRecord.fromJson(array.optJSONObject(i));
                    if (nr != null) {
                        list.add(nr);
                    }
                }
            }
            // 13 must stay this class's number in RecordBuilderFactory, or the cast throws
            // ClassCastException.
            Builder builder = (Builder) RecordBuilderFactory.createBuilder(13);
            record = builder.addNetworkList(list).build();
        }
        return record;
    }

    public static class Builder extends RecordBuilder {
        private List<NetworkRecord> networkList;

        public Builder addNetworkList(List<NetworkRecord> networkList) {
            this.networkList = networkList;
            return this;
        }

        public ScanListRecord build() {
            return new ScanListRecord(this);
        }
    }
}
