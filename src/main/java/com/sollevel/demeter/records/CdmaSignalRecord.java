/*
 * Holds six signal measurements of a radio link and converts them to and from a JSON object keyed
 * "ss", "ll", "evss", "evll", "eveci" and "snr". Unlike the identity records it has no marker for
 * unreported values: fromJson turns a missing key into 0, and getJSONObject always writes all six
 * keys, so the object it returns is never null.
 */
package com.sollevel.demeter.records;

import com.sollevel.util.OmLogger;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Data structure to contain a record of the device's 1x radio signal's
 * specifications.
 */
public class CdmaSignalRecord extends BaseRecord {
    private int signalStrength;
    private int evSignalStrength;
    private int signalLevel;
    private int evSignalLevel;
    /**
     * Read and written under the key "eveci".
     */
    private int evDbSignalLevel;
    private int snr;

    public CdmaSignalRecord(CdmaSignalRecordBuilder builder) {
        super(builder);
        this.signalStrength = builder.signalStrength;
        this.evSignalStrength = builder.evSignalStrength;
        this.signalLevel = builder.signalLevel;
        this.evSignalLevel = builder.evSignalLevel;
        this.evDbSignalLevel = builder.evDbSignalLevel;
        this.snr = builder.snr;
    }

    /**
     * The builder has no setter for snr; only code inside CdmaSignalRecord, such as fromJson, can
     * reach that private field, so records built elsewhere carry snr 0.
     */
    public static class CdmaSignalRecordBuilder extends RecordBuilder {
        private int signalStrength;
        private int evSignalStrength;
        private int signalLevel;
        private int evSignalLevel;
        private int evDbSignalLevel;
        private int snr;

        public CdmaSignalRecordBuilder addEVSignalStrength(int evSignalStrength) {
            this.evSignalStrength = evSignalStrength;
            return this;
        }

        public CdmaSignalRecordBuilder addEvDBSignalLevel(int evDbSignalLevel) {
            this.evDbSignalLevel = evDbSignalLevel;
            return this;
        }

        public CdmaSignalRecordBuilder addEvSignalLevel(int evSignalLevel) {
            this.evSignalLevel = evSignalLevel;
            return this;
        }

        public CdmaSignalRecordBuilder addSignalLevel(int signalLevel) {
            this.signalLevel = signalLevel;
            return this;
        }

        public CdmaSignalRecordBuilder addSignalStrength(int signalStrength) {
            this.signalStrength = signalStrength;
            return this;
        }

        public CdmaSignalRecord build() {
            return new CdmaSignalRecord(this);
        }
    }

    public static CdmaSignalRecord fromJson(JSONObject json) {
        CdmaSignalRecord record = null;
        if (json != null) {
            // The cast requires RecordBuilderFactory to return a CdmaSignalRecordBuilder for code
            // 18, or a ClassCastException is thrown.
            CdmaSignalRecordBuilder builder = (CdmaSignalRecordBuilder) RecordBuilderFactory.createBuilder(18);
            // optInt without a default yields 0 for a missing or non-numeric value, so {"ss":-85}
            // gives signalStrength -85 and the other five fields 0.
            builder.addSignalStrength(json.optInt("ss"));
            builder.addEVSignalStrength(json.optInt("evss"));
            builder.addSignalLevel(json.optInt("ll"));
            builder.addEvSignalLevel(json.optInt("evll"));
            builder.addEvDBSignalLevel(json.optInt("eveci"));
            builder.snr = json.optInt("snr");
            record = builder.build();
        }
        return record;
    }

    @Override
    public JSONObject getJSONObject() {
        JSONObject json = new JSONObject();
        try {
            json.put("ss", signalStrength);
            json.put("ll", signalLevel);
            json.put("evss", evSignalStrength);
            json.put("evll", evSignalLevel);
            json.put("eveci", evDbSignalLevel);
            json.put("snr", snr);
        } catch (JSONException je) {
            OmLogger.error("OM.CDMASignalRecord", "Exception:", je.getMessage());
        }
        return json;
    }
}
