/*
 * Combines one LTE cell's identity record and signal record with a timestamp inherited from
 * TimedRecord. It converts all three to and from a JSON object with the keys "t", "it" and "sig".
 */
package com.sollevel.demeter.records;

import com.sollevel.util.OmLogger;

import org.json.JSONException;
import org.json.JSONObject;

public class LteRecord extends TimedRecord
{
	private LteSignalRecord signalRecord;
	private LteIdentityRecord identityRecord;

    public static LteRecord fromJson(JSONObject json)
    {
        LteRecord record = null;
        if (json != null)
        {
            // A missing "t" reads as 0. A missing or non-object "it" or "sig" makes the matching
            // child null, because each child's fromJson returns null for null input.
            LteRecordBuilder builder = (LteRecordBuilder) 
                    RecordBuilderFactory.createBuilder(24);
            
            builder.addTimeStamp(json.optLong("t"));
            builder.addSignalRecord(LteSignalRecord.fromJson(json.optJSONObject("sig")));
            builder.addIdentityRecord(LteIdentityRecord.fromJson(json.optJSONObject("it")));
                        
            record = builder.build();
        }
        return record;
    }    
    
    @Override
    public JSONObject getJSONObject()
    {
        JSONObject o = new JSONObject();
        try
        {
            // The timestamp is always written, and null children are skipped. A child whose own
            // getJSONObject returns null also ends up absent, because put with null removes the
            // key.
            o.put("t", timeStamp);
            if (identityRecord != null)
                o.put("it", identityRecord.getJSONObject());
            if (signalRecord != null)
                o.put("sig", signalRecord.getJSONObject());
        }
        catch (JSONException e)
        {
            OmLogger.e("OM.GSMRecord", "Exception:", e.getMessage());
        }
        
        return o;
    }
    
    /**
     * Extends TimedRecord's Builder, which supplies the addTimeStamp used by fromJson.
     */
    public static class LteRecordBuilder extends Builder
    {
        private LteSignalRecord signalRecord;
        private LteIdentityRecord identityRecord;
        
        public LteRecordBuilder addSignalRecord(LteSignalRecord signalRecord)
        {
            this.signalRecord = signalRecord;
            return this;
        }

        public LteRecordBuilder addIdentityRecord(LteIdentityRecord identityRecord)
        {
            this.identityRecord = identityRecord;
            return this;
        }

        public LteRecord build()
        {
            return new LteRecord(this);
        }
        
    }

    public LteRecord(LteRecordBuilder builder)
    {
        super(builder);
        this.signalRecord = builder.signalRecord;
        this.identityRecord = builder.identityRecord;
    }
}
