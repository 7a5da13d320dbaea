/*
 * Gathers a device record with lists of scan, cell usage, VPN and speed records plus an optional
 * rating, and serializes them into one JSON object. Records can only be made through
 * InActiveRecordBuilder because the constructor is private. getJSONObject writes each part under
 * its key, but the rules for empty parts differ: scans are written even when empty, while speeds,
 * cell usage and VPNs are left out when they produce nothing.
 */
package com.sollevel.demeter.records;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.sollevel.util.OmLogger;

public class InActiveRecord extends BaseRecord {
	
	private DeviceRecord deviceRecord;
	private List<ScanRecord>scanRecords;
	private List<CellUsageRecord>usageRecords;
	private List<VpnRecord>vpnRecords;
	private List<SpeedRecord> speedRecords;
	private int rating = -1;
	

	public static final String JSON_SCANS 	= "scans";	// ScanRecord
	public static final String JSON_DEVICE 	= "dv";
	public static final String JSON_VPNS 	= "vpns";
	public static final String JSON_SPEEDS	= "spds";
	public static final String JSON_USAGE	= "usg";
	public static final String JSON_CELL_USAGE = "cellusg";
	public static final String JSON_RATING 	= "ra";
	
	
	/**
	 * Lists are stored as passed and the record keeps the same references, so changes the caller
	 * makes to them before serialization show up in the JSON. Each add replaces the previous
	 * value.
	 */
	public static class InActiveRecordBuilder extends BaseRecord.RecordBuilder {
		private DeviceRecord deviceRecord;
		private List<ScanRecord>scanRecords;
		private List<CellUsageRecord>usageRecords;
		private List<VpnRecord>vpnRecords;
		private List<SpeedRecord> speedRecords;
		/**
		 * Starts at -1 so that a record whose rating is never set is serialized without "ra".
		 */
		private int rating = -1;
		
		public InActiveRecordBuilder addDeviceRecord(DeviceRecord dr)
		{	deviceRecord = dr; return this; }	
		public InActiveRecordBuilder addScanRecords(List<ScanRecord>u)
		{	scanRecords = u; return this; }	
		public InActiveRecordBuilder addUsageRecords(List<CellUsageRecord>u)
		{	usageRecords = u; return this; }	
		public InActiveRecordBuilder addVpnRecords(List<VpnRecord>u)
		{	vpnRecords = u; return this; }	
		public InActiveRecordBuilder addSpeedRecords(List<SpeedRecord>u)
		{	speedRecords = u; return this; }	
		public InActiveRecordBuilder addRating(int val)
		{	rating = val; return this; }	

		public InActiveRecord build()
		{
			return new InActiveRecord(this);
		}
	}
	
	private InActiveRecord(InActiveRecordBuilder builder)
	{
		super(builder);
		scanRecords = builder.scanRecords;
		deviceRecord = builder.deviceRecord;
		usageRecords = builder.usageRecords;
		vpnRecords = builder.vpnRecords;
		speedRecords = builder.speedRecords;
		rating = builder.rating;
	}

	public JSONObject getJSONObject() 
	{
		JSONObject jo = new JSONObject();
		// deviceRecord must be set: a null one throws NullPointerException at the first put, which
		// the JSONException catch does not handle.
		try {
        	// device
        	jo.put(JSON_DEVICE, deviceRecord.getJSONObject());
        	
        	// scans
        	if (scanRecords != null) {
        		// An empty list still yields an empty "scans" array; only a null list is logged
        		// and leaves the key out.
        		JSONArray j = new JSONArray();
        		for (int i = 0; i < scanRecords.size(); i++) {
        			j.put(scanRecords.get(i).getJSONObject());
        		}
        		jo.put(JSON_SCANS, j);
        	} else {
        		OmLogger.error("OM.InActiveRecord", "scan records null");        		
        	}
        	
        	// rating
        	if (this.rating != -1) {
        		// Skipped whenever rating equals -1, so a rating explicitly set to -1 is omitted
        		// too.
        		jo.put(JSON_RATING, rating);
        	}
        	
        	//speed tests
    		if(speedRecords != null){
    			// Unlike scans, an empty speed array is not written.
    			JSONArray j = new JSONArray();
    			for(int i = 0; i < speedRecords.size(); i++)
    				j.put(speedRecords.get(i).getJSONObject());
    			if(j.length() > 0)
    				jo.put(JSON_SPEEDS, j);
    		}

    		//cell usage records
        	if (usageRecords != null) {
        		JSONArray j = new JSONArray();
	        	for (CellUsageRecord u : usageRecords) {
	        		JSONObject obj = u.getJSONObject();
	        		if (obj != null) {
	        			j.put(obj);
	        		}
	        	}
	        	if (j.length() > 0) {
    				// Cell usage sits one level deeper than in HeartbeatRecord: "usg" holds an
    				// object whose "cellusg" key carries the array.
    				JSONObject cusg = new JSONObject();
    				cusg.put(JSON_CELL_USAGE, j);
	        		jo.put(JSON_USAGE, cusg);
	        	}
        	}
        	
        	//vpn
        	if (vpnRecords != null && vpnRecords.size() > 0) {
        		// Written only for a non-empty list, so an empty list and a null one both leave
        		// "vpns" out.
        		JSONArray j = new JSONArray();
        		for (VpnRecord vpn : vpnRecords) {
        			j.put(vpn.getJSONObject());
        		}
        		jo.put(JSON_VPNS, j);
	        }
    	} catch (JSONException e) {
    		// The parts serialized before the failure are returned without the rest.
    		OmLogger.error("OM.InActiveRecord", "JSONException:", e.getMessage());
    	}
    	return jo;
	}
}
