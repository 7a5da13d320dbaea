/*
 * Holds four integer identity values of a cell (cell id, area code, country code and network code)
 * and maps them to and from the JSON keys "ci", "lac", "mc" and "mn". Integer.MAX_VALUE marks a
 * field as unreported, and getJSONObject writes only the reported ones, returning null when there
 * are none.
 */
package com.sollevel.demeter.records;

import com.sollevel.util.OmLogger;
import org.json.JSONException;
import org.json.JSONObject;

public class GsmIdentityRecord extends BaseRecord {
	private int cellId;
	private int areaCode;
	private int countryCode;
	private int networkCode;

	/**
	 * Builder fields start at 0, not Integer.MAX_VALUE, so only fromJson produces unreported
	 * fields; a record built by hand without setters writes all four keys as 0.
	 */
	public GsmIdentityRecord(GsmIdentityRecordBuilder builder) {
		super(builder);
		this.cellId = builder.cellId;
		this.areaCode = builder.areaCode;
		this.countryCode = builder.countryCode;
		this.networkCode = builder.networkCode;
	}

	public static class GsmIdentityRecordBuilder extends RecordBuilder {
		private int cellId;
		private int areaCode;
		private int countryCode;
		private int networkCode;

		public GsmIdentityRecordBuilder addAreaCode(int areaCode) {
			this.areaCode = areaCode;
			return this;
		}

		/**
		 * This value denotes the value of the base station or cell id.
		 */
		public GsmIdentityRecordBuilder addCellId(int cellId) {
			this.cellId = cellId;
			return this;
		}

		public GsmIdentityRecordBuilder addCountryCode(int countryCode) {
			this.countryCode = countryCode;
			return this;
		}

		public GsmIdentityRecordBuilder addNetworkCode(int networkCode) {
			this.networkCode = networkCode;
			return this;
		}

		public GsmIdentityRecord build() {
			return new GsmIdentityRecord(this);
		}
	}

	/**
	 * Null input gives null; the cast expects RecordBuilderFactory code 15 to return a
	 * GsmIdentityRecordBuilder.
	 */
	public static GsmIdentityRecord fromJson(JSONObject json) {
		GsmIdentityRecord record = null;
		if (json != null) {
			GsmIdentityRecordBuilder builder = (GsmIdentityRecordBuilder) RecordBuilderFactory
					.createBuilder(15);
			// Absent keys become Integer.MAX_VALUE, so a missing field stays unreported and is
			// left out again by getJSONObject.
			builder.addCellId(json.optInt("ci", Integer.MAX_VALUE));
			builder.addAreaCode(json.optInt("lac", Integer.MAX_VALUE));
			builder.addCountryCode(json.optInt("mc", Integer.MAX_VALUE));
			builder.addNetworkCode(json.optInt("mn", Integer.MAX_VALUE));
			record = builder.build();
		}
		return record;
	}

	@Override
	public JSONObject getJSONObject() {
		JSONObject json = new JSONObject();
		try {
			// Example: cellId 501 and areaCode 20 with the other two unreported give
			// {"ci":501,"lac":20}.
			if(cellId != Integer.MAX_VALUE)
				json.put("ci", cellId);
			if(areaCode != Integer.MAX_VALUE)
				json.put("lac", areaCode);
			if(countryCode != Integer.MAX_VALUE)
				json.put("mc", countryCode);
			if(networkCode != Integer.MAX_VALUE)
				json.put("mn", networkCode);
		} catch (JSONException je) {
			OmLogger.error("OM.GSMIdentityRecord", "JSONException:", je.getMessage());
		}
		// Callers such as GsmRecord.getJSONObject can receive null here.
		return (json.length() <= 0) ? null : json;
	}
}
