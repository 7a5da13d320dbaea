/*
 * Combines a timestamp with an optional signal record and an optional identity record, writing
 * them under "t", "sig" and "it" and reading them back from the same keys. Parsing and serializing
 * of the two children are delegated to their own fromJson and getJSONObject.
 */
package com.sollevel.demeter.records;

import com.sollevel.util.OmLogger;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The GSMRecord is the facade for the voice (GSM) related records in logs. It's
 * main job is to encapsulate the underlying records for the GSM.
 */
public class GsmRecord extends TimedRecord {
	private GsmSignalRecord signalRecord;
	private GsmIdentityRecord identityRecord;

	public GsmRecord(GsmRecordBuilder builder) {
		super(builder);
		signalRecord = builder.signalRecord;
		identityRecord = builder.identityRecord;
	}

	public static class GsmRecordBuilder extends Builder {
		private GsmSignalRecord signalRecord;
		private GsmIdentityRecord identityRecord;

		public GsmRecordBuilder addIdentityRecord(GsmIdentityRecord gir) {
			identityRecord = gir;
			return this;
		}

		public GsmRecordBuilder addSignalRecord(GsmSignalRecord gsr) {
			signalRecord = gsr;
			return this;
		}

		public GsmRecord build() {
			return new GsmRecord(this);
		}
	}

	public static GsmRecord fromJson(JSONObject json) {
		GsmRecord record = null;
		if (json != null) {
			// The cast expects RecordBuilderFactory code 23 to return a GsmRecordBuilder; a
			// missing "t" reads as 0.
			GsmRecordBuilder builder = (GsmRecordBuilder) RecordBuilderFactory.createBuilder(23);
			builder.addTimeStamp(json.optLong("t"));
			// A missing or non-object "sig" or "it" makes optJSONObject return null, which the
			// child fromJson turns into a null sub-record that getJSONObject then skips.
			builder.addSignalRecord(GsmSignalRecord.fromJson(json.optJSONObject("sig")));
			builder.addIdentityRecord(GsmIdentityRecord.fromJson(json.optJSONObject("it")));
			record = builder.build();
		}
		return record;
	}

	/**
	 * Serializes underlying GSMSignalRecord and GSMIdentityRecord.
	 */
	@Override
	public JSONObject getJSONObject() {
		JSONObject json = new JSONObject();
		try {
			json.put("t", timeStamp);
			if (identityRecord != null)
				json.put("it", identityRecord.getJSONObject());
			if (signalRecord != null)
				json.put("sig", signalRecord.getJSONObject());
		} catch (JSONException e) {
			OmLogger.error("OM.GSMRecord", "Exception:", e.getMessage());
		}
		return json;
	}
}
