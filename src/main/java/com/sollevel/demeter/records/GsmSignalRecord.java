/*
 * Holds three signal readings and converts them to and from the JSON keys "ss", "ll" and "asu". It
 * has no unreported marker: missing keys read as 0 and all three keys are always written.
 */
package com.sollevel.demeter.records;

import com.sollevel.util.OmLogger;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Data structure to contain a GSM radio signal's specifications.
 */
public class GsmSignalRecord extends BaseRecord {
	private int signalStrength;
	private int signalLevel;
	private int asuSignalLevel;

	public GsmSignalRecord(GsmSignalRecordBuilder builder) {
		super(builder);
		this.signalStrength = builder.signalStrength;
		this.signalLevel = builder.signalLevel;
		this.asuSignalLevel = builder.asuSignalLevel;
	}

	public static class GsmSignalRecordBuilder extends RecordBuilder {
		private int signalStrength;
		private int signalLevel;
		private int asuSignalLevel;

		public GsmSignalRecordBuilder addAsuSignalLevel(int asuSignalLevel) {
			this.asuSignalLevel = asuSignalLevel;
			return this;
		}

		public GsmSignalRecordBuilder addSignalLevel(int signalLevel) {
			this.signalLevel = signalLevel;
			return this;
		}

		public GsmSignalRecordBuilder addSignalStrength(int signalStrength) {
			this.signalStrength = signalStrength;
			return this;
		}

		public GsmSignalRecord build() {
			return new GsmSignalRecord(this);
		}
	}

	public static GsmSignalRecord fromJson(JSONObject json) {
		GsmSignalRecord record = null;
		if (json != null) {
			// The cast expects RecordBuilderFactory code 16 to return a GsmSignalRecordBuilder;
			// null input skips it and returns null.
			GsmSignalRecordBuilder builder = (GsmSignalRecordBuilder) RecordBuilderFactory
					.createBuilder(16);
			// Example: {"ss":-93} yields signalStrength -93, signalLevel 0 and asuSignalLevel 0,
			// which serialize back as {"ss":-93,"ll":0,"asu":0}.
			builder.addSignalLevel(json.optInt("ll"));
			builder.addAsuSignalLevel(json.optInt("asu"));
			builder.addSignalStrength(json.optInt("ss"));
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
			json.put("asu", asuSignalLevel);
		} catch (JSONException je) {
			OmLogger.error("OM.GSMSignalRecord", "Exception:", je.getMessage());
		}
		// Never null, unlike GsmIdentityRecord.getJSONObject.
		return json;
	}
}
