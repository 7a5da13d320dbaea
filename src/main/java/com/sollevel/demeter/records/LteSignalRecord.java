/*
 * Holds one LTE cell's dBm, level, ASU, RSRP, RSRQ and RSSNR readings. It converts them to and
 * from JSON under the keys "ss", "ll", "asu", "rsrp", "rsrq" and "rssnr".
 */
package com.sollevel.demeter.records;

import com.sollevel.util.OmLogger;

import org.json.JSONException;
import org.json.JSONObject;

public class LteSignalRecord extends BaseRecord
{
	private int signalStrength;
	private int signalLevel;
	private int asuSignalLevel;
	private int rsrpLevel;
	private int rsrqLevel;
	private int rssnrLevel;
	
    @Override
    public JSONObject getJSONObject()
    {
        JSONObject o = new JSONObject();
        try
        {
            // All six values are written unconditionally. An Integer.MAX_VALUE placed in RSRP,
            // RSRQ or RSSNR on older Android releases appears in the JSON as 2147483647. Unlike
            // LteIdentityRecord's version, this method never returns null.
            o.put("ss", signalStrength);
            o.put("ll", signalLevel);
            o.put("asu", asuSignalLevel);
            o.put("rsrp", rsrpLevel);
            o.put("rsrq", rsrqLevel);
            o.put("rssnr", rssnrLevel);
        } 
        catch (JSONException e)
        {
            OmLogger.e("OM.LteSignalRecord", "Exception:", e.getMessage());
        }
        
        return o;
    }
    
    public static LteSignalRecord fromJson(JSONObject json)
    {
        LteSignalRecord record = null;
        if (json != null)
        {
            // The factory code must match the builder class it is cast to. The method returns null
            // only for null input.
            LteSignalRecordBuilder builder = (LteSignalRecordBuilder) 
                    RecordBuilderFactory.createBuilder(20);
            
            // Missing keys read as 0, through optInt's default, rather than as Integer.MAX_VALUE.
            // Values come back exactly only because getJSONObject always writes every key.
            builder.addSignalLevel(json.optInt("ll"));
            builder.addAsuSignalLevel(json.optInt("asu"));
            builder.addSignalStrength(json.optInt("ss"));
            builder.addRsrpLevel(json.optInt("rsrp"));
            builder.addRsrqLevel(json.optInt("rsrq"));
            builder.addRssnrLevel(json.optInt("rssnr"));
            
            record = builder.build();
        }
        return record;
    }

    
    /**
     * Setters store a value and return this for chaining. Unset fields stay 0.
     */
    public static class LteSignalRecordBuilder extends RecordBuilder
    {
    	private int signalStrength;
    	private int signalLevel;
    	private int asuSignalLevel;
    	private int rsrpLevel;
    	private int rsrqLevel;
    	private int rssnrLevel;
    	
    	public LteSignalRecordBuilder addSignalStrength(int signalStrength)
    	{
    		this.signalStrength = signalStrength;
    		return this;
    	}
    	
    	public LteSignalRecordBuilder addSignalLevel(int signalLevel)
    	{
    		this.signalLevel = signalLevel;
    		return this;
    	}

    	public LteSignalRecordBuilder addAsuSignalLevel(int asuSignalLevel)
    	{
    		this.asuSignalLevel = asuSignalLevel;
    		return this;
    	}

    	public LteSignalRecordBuilder addRsrpLevel(int rsrpLevel)
    	{
    		this.rsrpLevel = rsrpLevel;
    		return this;
    	}

    	public LteSignalRecordBuilder addRsrqLevel(int rsrqLevel)
    	{
    		this.rsrqLevel = rsrqLevel;
    		return this;
    	}

    	public LteSignalRecordBuilder addRssnrLevel(int rssnrLevel)
    	{
    		this.rssnrLevel = rssnrLevel;
    		return this;
    	}

        public LteSignalRecord build()
        {
            return new LteSignalRecord(this);
        }
    }

    public LteSignalRecord(LteSignalRecordBuilder builder)
    {
    	super(builder);
    	this.signalStrength = builder.signalStrength;
    	this.signalLevel = builder.signalLevel;
    	this.asuSignalLevel = builder.asuSignalLevel;
    	this.rsrpLevel = builder.rsrpLevel;
    	this.rsrqLevel = builder.rsrqLevel;
    	this.rssnrLevel = builder.rssnrLevel;
    }
}
