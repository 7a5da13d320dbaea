/*
 * Bundles a device, mobile and location record with battery level, plug state and a list of cell
 * usage records into one timestamped JSON object. HeartbeatRecordBuilder collects the parts, and
 * build() hands it to the constructor. getJSONObject asks each nested record for its own JSON and
 * nests the results under short keys, skipping parts that are absent.
 */
package com.sollevel.demeter.records;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.sollevel.util.OmLogger;

public class HeartbeatRecord extends BaseRecord {
	
	private DeviceRecord deviceRecord;
	private MobileRecord mobileRecord;
	private GeoRecord geoRecord;
	private int batteryLevel;
	private int plugIn;
	private List<CellUsageRecord> cellUsageRecords;
	private static String logTag = "HeartBeatRecord";

	public static final String JSON_DEVICE 		= "dv";
	public static final String JSON_GEO 		= "gp";		//GeoRecord
	public static final String JSON_MOBILE 		= "mb";
	public static final String JSON_BATTERY 	= "bl";  	
	public static final String JSON_PLUGIN 		= "pi";  	
	public static final String JSON_CELL_USAGE 	= "cellusg";  	
	
	
	
	
	public static class HeartbeatRecordBuilder extends BaseRecord.RecordBuilder {
		private DeviceRecord deviceRecord;
		private MobileRecord mobileRecord;
		private GeoRecord geoRecord;
		private int batteryLevel;
		private int plugIn;
		private List<CellUsageRecord> cellUsageRecords = new ArrayList<CellUsageRecord>();

		public HeartbeatRecordBuilder addDeviceRecord(DeviceRecord dr)
		{	deviceRecord = dr;	return this;}	
		public HeartbeatRecordBuilder addMobileRecord(MobileRecord mr)
		{	mobileRecord = mr;	return this;}	
		public HeartbeatRecordBuilder addGeoRecord(GeoRecord gr)
		{	geoRecord = gr;	return this;}	
		public HeartbeatRecordBuilder addBatteryLevel(int val)
		{	batteryLevel = val;	return this;}	
		/**
		 * Stores the flag as 1 or 0 so the JSON carries a number, not a boolean.
		 */
		public HeartbeatRecordBuilder addPlugIn(boolean val)
		{	
			if (val) {
				plugIn = 1;
			} else {
				plugIn = 0;
			}
			return this;
		}
		/**
		 * Appends rather than replaces, so repeated calls accumulate entries; a null list throws
		 * NullPointerException from addAll.
		 */
		public HeartbeatRecordBuilder addCellUsageRecord(List<CellUsageRecord> cur)
		{	cellUsageRecords.addAll(cur);	return this;}	
		
		public HeartbeatRecord build()
		{
			return new HeartbeatRecord(this);
		}
	}

	public HeartbeatRecord(HeartbeatRecordBuilder builder)
	{
		super(builder);
		deviceRecord = builder.deviceRecord;
		mobileRecord = builder.mobileRecord;
		geoRecord = builder.geoRecord;
		batteryLevel = builder.batteryLevel;
		plugIn = builder.plugIn;
		// The record keeps the builder's own list object, not a copy, so anything the same builder
		// appends later also appears in this record.
		cellUsageRecords = builder.cellUsageRecords;
	}

	public JSONObject getJSONObject()
	{
		JSONObject jo = new JSONObject();
		try 
    	{
            // Nested records are included only when set, while battery and plug are always
            // written, as 0 if never set.
            jo.put("t", timeStamp);
    		// device
    		if (deviceRecord != null) {
    			jo.put(JSON_DEVICE, deviceRecord.getJSONObject());
    		}
    		// gps
    		if (geoRecord != null) {
    			jo.put(JSON_GEO, geoRecord.getJSONObject());
    		}
    		// mobile
    		if (mobileRecord != null) {
    			jo.put(JSON_MOBILE, mobileRecord.getJSONObject());
    		}

    		jo.put(JSON_BATTERY, batteryLevel);
    		jo.put(JSON_PLUGIN, plugIn);

    		if (cellUsageRecords != null) {
        		JSONArray j = new JSONArray();
    			// Entries whose JSON is null are skipped, and an empty result leaves "cellusg" out
    			// entirely.
    			for (CellUsageRecord cur : cellUsageRecords) {
    				JSONObject obj = cur.getJSONObject();
    				if (obj != null) {
	        			j.put(obj);
	            	}
	        	}
	        	if (j.length() > 0) {
	        		jo.put(JSON_CELL_USAGE, j);
	        	}
    		}
    		
    	} catch (JSONException e)  {
    		// Serialization stops at the failing put; the object built so far is still returned.
    		OmLogger.error(logTag, "Exception:", e.getMessage());
    	}
    	return jo;
	}
}
