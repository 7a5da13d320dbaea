/*
 * Holds a cell's identity numbers and converts them to and from a JSON object: cell id, area code,
 * country and network codes, physical cell id, tracking area code and scrambling code.
 * Integer.MAX_VALUE marks an unknown value. fromJson stores it for missing keys, and getJSONObject
 * leaves such fields out and returns null when no field remains. Every builder field starts at 0,
 * so a builder filled by other code writes unset fields as 0, because only MAX_VALUE is skipped.
 */
package com.sollevel.demeter.records;

import org.json.JSONException;
import org.json.JSONObject;

import com.sollevel.util.OmLogger;

/**
 * WCDMA Identity Record
 * 
 */
public class WcdmaIdentityRecord extends BaseRecord
{
	private int cellId;

	private int areaCode;

	private int countryCode;

	private int networkCode;

	private int physicalCellId;

	private int trackingAreaCode;

	private int scramblingCode;

	public static class WcdmaIdentityRecordBuilder extends RecordBuilder
	{
		private int cellId;

		private int networkCode;

		private int countryCode;

		private int areaCode;

		private int physicalCellId;

		private int trackingAreaCode;

		private int scramblingCode;

		public WcdmaIdentityRecordBuilder addAreaCode(int areaCode)
		{
			this.areaCode = areaCode;
			return this;
		}

		public WcdmaIdentityRecordBuilder addCellId(int cellId)
		{
			this.cellId = cellId;
			return this;
		}

		public WcdmaIdentityRecordBuilder addCountryCode(int countryCode)
		{
			this.countryCode = countryCode;
			return this;
		}

		public WcdmaIdentityRecordBuilder addNetworkCode(int networkCode)
		{
			this.networkCode = networkCode;
			return this;
		}

		public WcdmaIdentityRecordBuilder addPhysicalCellId(int physicalCellId)
		{
			this.physicalCellId = physicalCellId;
			return this;
		}

		public WcdmaIdentityRecordBuilder addScramblingCode(int scrambling)
		{
			this.scramblingCode = scrambling;
			return this;
		}

		public WcdmaIdentityRecordBuilder addTrackingAreaCode(int trackingAreaCode)
		{
			this.trackingAreaCode = trackingAreaCode;
			return this;
		}

		public WcdmaIdentityRecord build()
		{
			return new WcdmaIdentityRecord(this);
		}

	}

	/**
	 * Unlike the private record constructors in the other files, this constructor is public, so a
	 * record can be made from a builder without calling build().
	 */
	public WcdmaIdentityRecord(WcdmaIdentityRecordBuilder builder)
	{
		super(builder);
		this.cellId = builder.cellId;
		this.areaCode = builder.areaCode;
		this.countryCode = builder.countryCode;
		this.networkCode = builder.networkCode;
		this.physicalCellId = builder.physicalCellId;
		this.trackingAreaCode = builder.trackingAreaCode;
		this.scramblingCode = builder.scramblingCode;
	}

	/**
	 * Returns null for a null object. A missing key reads as Integer.MAX_VALUE, so a field left
	 * out because it was unset stays unset in the parsed record.
	 */
	public static WcdmaIdentityRecord fromJson(JSONObject object)
	{
		WcdmaIdentityRecord wcdmaIdentity = null;		
		if (object != null)
		{
			// The cast assumes the factory returns a WcdmaIdentityRecordBuilder for this argument;
			// otherwise ClassCastException is thrown.
			WcdmaIdentityRecordBuilder builder = (WcdmaIdentityRecordBuilder) RecordBuilderFactory
			.createBuilder(21);
			// For example, {"ci": 5, "mc": 310} gives cellId 5 and countryCode 310, with the other
			// five fields at Integer.MAX_VALUE.
			builder.addCellId(object.optInt("ci", Integer.MAX_VALUE));
			builder.addAreaCode(object.optInt("lac", Integer.MAX_VALUE));
			builder.addCountryCode(object.optInt("mc", Integer.MAX_VALUE));
			builder.addNetworkCode(object.optInt("mn", Integer.MAX_VALUE));
			builder.addPhysicalCellId(object.optInt("pci", Integer.MAX_VALUE));
			builder.addTrackingAreaCode(object.optInt("tac", Integer.MAX_VALUE));
			builder.addScramblingCode(object.optInt("psc", Integer.MAX_VALUE));	
			wcdmaIdentity = builder.build();
		}
		return wcdmaIdentity;
	}

	/**
	 * convert the data objects into json and return them
	 * 
	 * @return JSONObject
	 */
	@Override
	public JSONObject getJSONObject()
	{

		JSONObject object = new JSONObject();
		try
		{
			// Each field is compared with Integer.MAX_VALUE on its own, so any mix of known and
			// unknown values gives an object holding only the known ones.
			if (cellId != Integer.MAX_VALUE)
			{
				object.put("ci", cellId);
			}
			if (areaCode != Integer.MAX_VALUE)
			{
				object.put("lac", areaCode);
			}
			if (countryCode != Integer.MAX_VALUE)
			{
				object.put("mc", countryCode);
			}
			if (networkCode != Integer.MAX_VALUE)
			{
				object.put("mn", networkCode);
			}
			if (physicalCellId != Integer.MAX_VALUE)
			{
				object.put("pci", physicalCellId);
			}
			if (trackingAreaCode != Integer.MAX_VALUE)
			{
				object.put("tac", trackingAreaCode);
			}
			if (scramblingCode != Integer.MAX_VALUE)
			{
				object.put("psc", scramblingCode);
			}
		}
		catch (JSONException e)
		{
			OmLogger.error("OM.WcdmaIdentityRecord", "JSONException:", e.getMessage());
		}

		// When every field is Integer.MAX_VALUE, no keys are written and null is returned instead
		// of an empty object, so callers must handle null.
		return object.length() > 0? object: null;
	}
}
