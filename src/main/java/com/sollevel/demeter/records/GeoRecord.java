/*
 * Holds one location fix (position, altitude, accuracy, speed, bearing, age and source) and
 * converts it to and from a JSON object with short keys. Records are made through
 * GeoRecordBuilder, whose values the constructor copies after BaseRecord takes the builder.
 * fromJson reads the same keys getJSONObject writes, including "t" for the inherited timestamp, so
 * the two methods mirror each other.
 */
package com.sollevel.demeter.records;

import org.json.JSONException;
import org.json.JSONObject;

import com.sollevel.util.OmLogger;

public class GeoRecord extends BaseRecord {

	public GeoRecord(GeoRecordBuilder builder)
	{
		super(builder);
		latitude = builder.latitude;
		longitude = builder.longitude;
		accuracy = builder.accuracy;
		source = builder.source;
		age = builder.age;
		altitude = builder.altitude;
		bearing = builder.bearing;
		speed = builder.speed;
	}
	
	private double latitude;
	private double longitude;
	private double altitude;
	private long age;
	private float accuracy;
	private float speed;
	private float bearing;
	private String source;
	
	//latitude
	public static final String JSON_LATITUDE 	= "lt";  	
	//longitude
	public static final String JSON_LONGITUDE 	= "lg";		
	public static final String JSON_ACCURACY 	= "a";	
	public static final String JSON_SOURCE 		= "s";
	public static final String JSON_AGE 		= "ag";
	public static final String JSON_ALTITUDE 	= "alt";
	public static final String JSON_BEARING 	= "br";
	public static final String JSON_SPEED 		= "sp";
	
	public static class GeoRecordBuilder extends BaseRecord.RecordBuilder {
		private double latitude;
		private double longitude;
		private double altitude;
		private long age;
		private float accuracy;
		private float speed;
		private float bearing;
		private String source;
		
		public GeoRecordBuilder addAccuracy(float val)
		{	accuracy = val; return this;}
		public GeoRecordBuilder addAge(long val)
		{	age = val; return this;}
		public GeoRecordBuilder addAltitude(double val)
		{	altitude = val; return this;}
		public GeoRecordBuilder addBearing(float val)
		{	bearing = val; return this;}
		/**
		 * Takes a boxed Double and unboxes it on assignment, so passing null throws
		 * NullPointerException.
		 */
		public GeoRecordBuilder addLatitude(Double val)
		{	latitude = val; return this;}
		public GeoRecordBuilder addLongitude(Double val)
		{	longitude = val; return this;}
		public GeoRecordBuilder addSource(String val)
		{	source = val; return this;}
		public GeoRecordBuilder addSpeed(float val)
		{	speed = val; return this;}
	
		public GeoRecord build()
		{
			return new GeoRecord(this);
		}
	}
	
	public JSONObject getJSONObject() 
	{
		JSONObject jo = new JSONObject();
		try {
			
			// Keys are written in this order; a JSONException at any put skips the rest, and the
			// catch returns the partly filled object. A NaN, which fromJson yields for a missing
			// numeric key, is one value that makes put throw.
			jo.put("t", timeStamp);
			jo.put(JSON_LATITUDE, latitude);
    		jo.put(JSON_LONGITUDE, longitude);
    		jo.put(JSON_ACCURACY, accuracy);
    		// A null source leaves the "s" key out rather than writing a null.
    		jo.put(JSON_SOURCE, source);
    		jo.put(JSON_AGE, age);
    		jo.put(JSON_ALTITUDE, altitude);
    		jo.put(JSON_BEARING, bearing);
    		jo.put(JSON_SPEED, speed);
    		
		} catch (JSONException e) {
			OmLogger.error("OM.GeoRecord", "JSONException:", e.getMessage());
		}
		return jo;
	}
	
	/**
	 * Returns null for null input. Missing keys fall back to the org.json defaults: NaN for the
	 * doubles and the float casts, 0 for age and "t", and an empty string for source.
	 */
	public static GeoRecord fromJson(JSONObject json) {
		GeoRecord record = null;
		if (json != null) {
			// The cast needs the factory to return a GeoRecordBuilder for this argument; any other
			// builder type throws ClassCastException here.
			GeoRecordBuilder builder = (GeoRecordBuilder)RecordBuilderFactory.createBuilder(1);
			builder.addLatitude(json.optDouble(GeoRecord.JSON_LATITUDE))
					.addLongitude(json.optDouble(GeoRecord.JSON_LONGITUDE))
					.addSource(json.optString(GeoRecord.JSON_SOURCE))
					.addAccuracy((float)json.optDouble(GeoRecord.JSON_ACCURACY))
					.addAge(json.optLong(GeoRecord.JSON_AGE))
					.addAltitude(json.optDouble(GeoRecord.JSON_ALTITUDE))
					.addBearing((float)json.optDouble(GeoRecord.JSON_BEARING))
					.addSpeed((float)json.optDouble(GeoRecord.JSON_SPEED))
					.addTimeStamp(json.optLong("t"));
			record = builder.build();			
		}
		return record;
	}
}
