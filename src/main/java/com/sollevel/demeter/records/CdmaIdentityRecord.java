/*
 * Holds five integer identity values of a cell (base station, network and system ids plus latitude
 * and longitude) and converts them to and from a compact JSON object keyed "bid", "nid", "sid",
 * "lt" and "lg". Records come from the nested builder, either set by hand or filled by fromJson.
 * getJSONObject writes back only the fields that do not hold Integer.MAX_VALUE, so a fromJson then
 * getJSONObject round trip keeps the same set of keys.
 */
package com.sollevel.demeter.records;

import com.sollevel.util.OmLogger;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Data structure to contain an 1X cell's identity.
 */
public class CdmaIdentityRecord extends BaseRecord {
    private int latitude;
    private int longitude;
    private int baseStationId;
    private int networkId;
    private int systemId;

    /**
     * Copies every builder value; the builder's int fields start at 0, not Integer.MAX_VALUE, so a
     * record built without calling the setters serializes all five keys as 0.
     */
    public CdmaIdentityRecord(CdmaIdentityRecordBuilder builder) {
        super(builder);
        this.baseStationId = builder.baseStationId;
        this.networkId = builder.networkId;
        this.latitude = builder.latitude;
        this.longitude = builder.longitude;
        this.systemId = builder.systemId;
    }

    public static class CdmaIdentityRecordBuilder extends RecordBuilder {
        private int latitude;
        private int longitude;
        private int baseStationId;
        private int networkId;
        private int systemId;

        public CdmaIdentityRecordBuilder addBaseStationId(int baseStationId) {
            this.baseStationId = baseStationId;
            return this;
        }

        public CdmaIdentityRecordBuilder addLatitude(int latitude) {
            this.latitude = latitude;
            return this;
        }

        public CdmaIdentityRecordBuilder addLongitude(int longitude) {
            this.longitude = longitude;
            return this;
        }

        public CdmaIdentityRecordBuilder addNetworkId(int networkId) {
            this.networkId = networkId;
            return this;
        }

        public CdmaIdentityRecordBuilder addSystemId(int systemId) {
            this.systemId = systemId;
            return this;
        }

        public CdmaIdentityRecord build() {
            return new CdmaIdentityRecord(this);
        }
    }

    /**
     * Returns null for null input; otherwise a record is always built, even from an empty object,
     * and that record then serializes to null.
     */
    public static CdmaIdentityRecord fromJson(JSONObject json) {
        CdmaIdentityRecord record = null;
        if (json != null) {
            // The cast assumes RecordBuilderFactory returns a CdmaIdentityRecordBuilder for code
            // 17; any other builder type throws ClassCastException here.
            CdmaIdentityRecordBuilder builder = (CdmaIdentityRecordBuilder) RecordBuilderFactory.createBuilder(17);
            // Absent keys become Integer.MAX_VALUE, so a field missing from the input stays
            // unreported and is left out by getJSONObject.
            builder.addBaseStationId(json.optInt("bid", Integer.MAX_VALUE));
            builder.addNetworkId(json.optInt("nid", Integer.MAX_VALUE));
            builder.addSystemId(json.optInt("sid", Integer.MAX_VALUE));
            builder.addLatitude(json.optInt("lt", Integer.MAX_VALUE));
            builder.addLongitude(json.optInt("lg", Integer.MAX_VALUE));
            record = builder.build();
        }
        return record;
    }

    @Override
    public JSONObject getJSONObject() {
        JSONObject json = new JSONObject();
        try {
            // Example: input {"bid":12,"sid":4} leaves latitude, longitude and networkId at
            // Integer.MAX_VALUE, so the output is again just {"bid":12,"sid":4}.
            if (latitude != Integer.MAX_VALUE) {
                json.put("lt", latitude);
            }
            if (longitude != Integer.MAX_VALUE) {
                json.put("lg", longitude);
            }
            if (baseStationId != Integer.MAX_VALUE) {
                json.put("bid", baseStationId);
            }
            if (networkId != Integer.MAX_VALUE) {
                json.put("nid", networkId);
            }
            if (systemId != Integer.MAX_VALUE) {
                json.put("sid", systemId);
            }
        } catch (JSONException je) {
            OmLogger.error("OM.CdmaIdentityRecord", "JSONException:", je.getMessage());
        }
        // Returns null instead of an empty object when all five fields hold Integer.MAX_VALUE, so
        // callers must handle null.
        return (json.length() <= 0) ? null : json;
    }
}
