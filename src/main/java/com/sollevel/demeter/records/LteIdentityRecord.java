/*
 * Holds an LTE cell's identity fields, with Integer.MAX_VALUE marking a value as unavailable.
 * Serialization drops such fields and parsing restores them, so the sentinel survives a round
 * trip.
 */
package com.sollevel.demeter.records;

import com.sollevel.util.OmLogger;

import org.json.JSONException;
import org.json.JSONObject;

public class LteIdentityRecord extends BaseRecord
{
	private int cellId;
	private int areaCode;
	private int countryCode;
	private int networkCode;
	private int physicalCellId;
	private int trackingAreaCode;
	private int earfcn;

    @Override
    public JSONObject getJSONObject()
    {
        JSONObject o = new JSONObject();
        try
        {
        	// Each field is written only when it is not Integer.MAX_VALUE. An earfcn of
        	// Integer.MAX_VALUE, for example, produces no "fcn" key.
        	if (cellId != Integer.MAX_VALUE)
        		o.put("ci", cellId);
        	if (areaCode != Integer.MAX_VALUE)
        		o.put("lac", areaCode);
        	if (countryCode != Integer.MAX_VALUE)
        		o.put("mc", countryCode);
        	if (networkCode != Integer.MAX_VALUE)
        		o.put("mn", networkCode);
        	if (physicalCellId != Integer.MAX_VALUE)
        		o.put("pci", physicalCellId);
        	if (trackingAreaCode != Integer.MAX_VALUE)
        		o.put("tac", trackingAreaCode);
        	if (earfcn != Integer.MAX_VALUE)
        		o.put("fcn", earfcn);
        } 
        catch (JSONException e)
        {
            OmLogger.e("OM.LteIdentityRecord", "JSONException:", e.getMessage());
        }
        // Returns null rather than an empty object when every field holds the sentinel.
        // LteRecord.getJSONObject then puts null under "it", which removes that key, and
        // LteRecord.fromJson reads the identity back as null rather than as an all-sentinel
        // record.
        return o.length() <= 0 ? null : o;
    }
    
    /**
     * Returns null for null input. Missing keys read as Integer.MAX_VALUE, so a field left out
     * because it was unavailable comes back as unavailable.
     */
    public static LteIdentityRecord fromJson(JSONObject json)
    {
        LteIdentityRecord record = null;
        if (json != null)
        {
            // The factory code must yield the class it is cast to, or a ClassCastException is
            // thrown.
            LteIdentityRecordBuilder builder = (LteIdentityRecordBuilder) RecordBuilderFactory
                    .createBuilder(19);
            
            builder.addCellId(json.optInt("ci", Integer.MAX_VALUE));
            builder.addAreaCode(json.optInt("lac", Integer.MAX_VALUE));
            builder.addCountryCode(json.optInt("mc", Integer.MAX_VALUE));
            builder.addNetworkCode(json.optInt("mn", Integer.MAX_VALUE));
            builder.addPhysicalCellId(json.optInt("pci", Integer.MAX_VALUE));
            builder.addTrackingAreaCode(json.optInt("tac", Integer.MAX_VALUE));
            builder.addEarfcn(json.optInt("fcn", Integer.MAX_VALUE));
            
            record = builder.build();
        }
        return record;
    }

    
    /**
     * Builder fields default to 0, not Integer.MAX_VALUE. A field that is never set is therefore
     * serialized as 0 instead of being left out.
     */
    public static class LteIdentityRecordBuilder extends RecordBuilder
    {
    	private int cellId;
    	private int areaCode;
    	private int countryCode;
    	private int networkCode;
    	private int physicalCellId;
    	private int trackingAreaCode;
    	private int earfcn;
    	
    	public LteIdentityRecordBuilder addCellId(int cellId)
    	{
    		this.cellId = cellId;
    		return this;
    	}
    	
    	public LteIdentityRecordBuilder addAreaCode(int areaCode)
    	{
    		this.areaCode = areaCode;
    		return this;
    	}
    	
    	public LteIdentityRecordBuilder addCountryCode(int countryCode)
    	{
    		this.countryCode = countryCode;
    		return this;
    	}
    	
    	public LteIdentityRecordBuilder addNetworkCode(int networkCode)
    	{
    		this.networkCode = networkCode;
    		return this;
    	}

    	public LteIdentityRecordBuilder addPhysicalCellId(int physicalCellId)
    	{
    		this.physicalCellId = physicalCellId;
    		return this;
    	}

    	public LteIdentityRecordBuilder addTrackingAreaCode(int trackingAreaCode)
    	{
    		this.trackingAreaCode = trackingAreaCode;
    		return this;
    	}

    	public LteIdentityRecordBuilder addEarfcn(int earfcn)
    	{
    		this.earfcn = earfcn;
    		return this;
    	}

        public LteIdentityRecord build()
        {
            return new LteIdentityRecord(this);
        }
    }

    /**
     * Copies every builder field by value, so later changes to the builder do not affect this
     * record.
     */
    public LteIdentityRecord(LteIdentityRecordBuilder builder)
    {
    	super(builder);
    	this.cellId = builder.cellId;
    	this.areaCode = builder.areaCode;
    	this.countryCode = builder.countryCode;
    	this.networkCode = builder.networkCode;
    	this.physicalCellId = builder.physicalCellId;
    	this.trackingAreaCode = builder.trackingAreaCode;
    	this.earfcn = builder.earfcn;
    }
    
}
