/*
 * Holds one span of cellular data usage: carrier and radio technology strings, received and
 * transmitted byte totals, two counters, and the inherited start and end timestamps. Single
 * records are parsed from a JSON string and lists from a JSON array, both through the shared
 * parseBuilder, and getJSONObject writes the same keys that parseBuilder reads. getJSONObject
 * yields null for a span with no bytes in either direction, so such records drop out of output.
 */
package com.sollevel.demeter.records;

import java.util.ArrayList;
import java.util.List;

import com.sollevel.jsonlog.activation.ActivationLog;
import com.sollevel.util.StringUtil2;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CellUsageRecord extends BaseRecord {
    private String carrier;
    private String radioTech;
    private long receivedBytes;
    private long transferredBytes;
    private long rxCounter;
    private long txCounter;

    /**
     * Private, so records come only from the builder's build, from parseBuilder or from clone.
     */
    private CellUsageRecord(CellUsageRecordBuilder builder) {
        super(builder);
        this.receivedBytes = builder.receivedBytes;
        this.transferredBytes = builder.transferredBytes;
        this.rxCounter = builder.rxCounter;
        this.txCounter = builder.txCounter;
        this.carrier = builder.carrier;
        this.radioTech = builder.radioTech;
    }

    public static class CellUsageRecordBuilder extends RecordBuilder {
        private String carrier;
        private String radioTech;
        private long receivedBytes;
        private long transferredBytes;
        private long rxCounter;
        private long txCounter;

        public CellUsageRecord build() {
            return new CellUsageRecord(this);
        }

        public CellUsageRecordBuilder setCarrier(String carrier) {
            this.carrier = carrier;
            return this;
        }

        public CellUsageRecordBuilder setRadioTech(String radioTech) {
            this.radioTech = radioTech;
            return this;
        }

        public CellUsageRecordBuilder setReceivedBytes(long receivedBytes) {
            this.receivedBytes = receivedBytes;
            return this;
        }

        public CellUsageRecordBuilder setRxCounter(long rxCounter) {
            this.rxCounter = rxCounter;
            return this;
        }

        public CellUsageRecordBuilder setTransferredBytes(long transferredBytes) {
            this.transferredBytes = transferredBytes;
            return this;
        }

        public CellUsageRecordBuilder setTxCounter(long txCounter) {
            this.txCounter = txCounter;
            return this;
        }
    }

    /**
     * Maps keys "car", "rt", "rxb", "txb", "rxc", "txc", "st" and "et" onto a builder from
     * RecordBuilderFactory code 32; missing strings become "" and missing numbers 0, and "t" is
     * not read.
     */
    private static CellUsageRecordBuilder parseBuilder(JSONObject json) {
        CellUsageRecordBuilder builder = (CellUsageRecordBuilder) RecordBuilderFactory
                .createBuilder(32);
        builder.setCarrier(json.optString("car"))
                .setRadioTech(json.optString("rt"))
                .setReceivedBytes(json.optLong("rxb"))
                .setTransferredBytes(json.optLong("txb"))
                .setRxCounter(json.optLong("rxc"))
                .setTxCounter(json.optLong("txc"));
        builder.addStartTimeStamp(json.optLong("st"))
                .addEndTimeStamp(json.optLong("et"));
        return builder;
    }
    
    /**
     * Returns null for input that StringUtil2.isNullOrEmpty flags or that fails to parse as a JSON
     * object; the parse error is logged, not thrown.
     */
    public static CellUsageRecord fromJson(String json) {
        CellUsageRecord cellUsageRec = null;
        if (!StringUtil2.isNullOrEmpty(json)) {
            try {
                JSONObject jsonObject = new JSONObject(json);
                return CellUsageRecord.parseBuilder(jsonObject).build();
            } catch (JSONException je) {
                ActivationLog.error("OM.CellUsageRecord", je.getMessage());
            }
        }
        return cellUsageRec;
    }

    /**
     * Returns null, not an empty list, for a null or zero-length array; otherwise one record per
     * element, in array order.
     */
    public static List<CellUsageRecord> fromJson(JSONArray json) {
        List<CellUsageRecord> records = null;
        if (json != null && json.length() > 0) {
            records = new ArrayList<CellUsageRecord>();
            for (int i = 0; i < json.length(); i++) {
                records.add(parseBuilder(json.optJSONObject(i)).build());
            }
        }
        return records;
    }

    @Override
    public CellUsageRecord clone() {
        // Builds through a plain new builder rather than the factory, and copies all three
        // timestamps, including timeStamp, which getJSONObject never writes.
        CellUsageRecordBuilder builder = new CellUsageRecordBuilder();
        builder.setReceivedBytes(receivedBytes);
        builder.setTransferredBytes(transferredBytes);
        builder.setRxCounter(rxCounter);
        builder.setTxCounter(txCounter);
        builder.setRadioTech(radioTech);
        builder.setCarrier(carrier);
        builder.addTimeStamp(timeStamp);
        builder.addStartTimeStamp(startTimeStamp);
        builder.addEndTimeStamp(endTimeStamp);
        return new CellUsageRecord(builder);
    }

    @Override
    public JSONObject getJSONObject() {
        JSONObject json = null;
        // Example: receivedBytes 0 with transferredBytes 2048 still produces an object, while both
        // at 0 return null.
        if (transferredBytes > 0 || receivedBytes > 0) {
            json = new JSONObject();
            try {
                json.put("st", startTimeStamp);
                json.put("et", endTimeStamp);
                json.put("rxb", receivedBytes);
                json.put("txb", transferredBytes);
                json.put("rxc", rxCounter);
                json.put("txc", txCounter);
                // With org.json, putting a null carrier or radioTech removes that key instead of
                // writing null.
                json.put("car", carrier);
                json.put("rt", radioTech);
            } catch (JSONException je) {
                ActivationLog.error("OM.CellUsageRecord", je.getMessage());
            }
        }

        return json;
    }

    public long getStartTimeStamp() {
        return startTimeStamp;
    }
}
