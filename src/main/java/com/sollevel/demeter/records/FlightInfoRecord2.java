/*
 * Bundles a selected provider id with up to two flight-info sub-records and serializes them into
 * one JSON object, nesting each sub-record's own JSON under a key. Its fields are final and set
 * once from the builder by the package-private constructor.
 */
package com.sollevel.demeter.records;

import com.sollevel.util.OmLogger;
import org.json.JSONException;
import org.json.JSONObject;

public class FlightInfoRecord2 extends BaseRecord {
	private final String providerId; // Selected Provider

	private final FlightInfoRecord3 gogoFlightInfoRecord;
	private final FlightInfoRecord unitedFlightInfoRecord;

	FlightInfoRecord2(FlightInfoRecordBuilder builder) {
		super(builder);
		providerId = builder.providerId;
		gogoFlightInfoRecord = builder.gogoFlightInfoRecord;
		unitedFlightInfoRecord = builder.unitedFlightInfoRecord;
	}

	public static class FlightInfoRecordBuilder extends RecordBuilder {
		private String providerId;
		private FlightInfoRecord3 gogoFlightInfoRecord;
		private FlightInfoRecord unitedFlightInfoRecord;

		public FlightInfoRecordBuilder addProviderId(String pid) {
			this.providerId = pid;
			return this;
		}

		public FlightInfoRecordBuilder addGogoFlightInfoRecord(FlightInfoRecord3 rec) {
			this.gogoFlightInfoRecord = rec;
			return this;
		}

		public FlightInfoRecordBuilder addUnitedFlightInfoRecord(FlightInfoRecord rec) {
			this.unitedFlightInfoRecord = rec;
			return this;
		}

		public FlightInfoRecord2 build() {
			return new FlightInfoRecord2(this);
		}

	}

	@Override
	public JSONObject getJSONObject() {
		JSONObject json = new JSONObject();
		try {
			// With org.json, a null providerId removes "pid" rather than writing a null value.
			json.put("pid", providerId);
			// Json property name depends on the provider id.
			if (gogoFlightInfoRecord != null) {
				// Only the literals "GC.1" and "FLT.2" select a key; with any other providerId,
				// including null, the FlightInfoRecord3 sub-record is left out entirely.
				if ("GC.1".equals(providerId)) {
					json.put("gc1", gogoFlightInfoRecord.getJSONObject());
				} else if ("FLT.2".equals(providerId)) {
					json.put("flt2", gogoFlightInfoRecord.getJSONObject());
				}
			}
			// The FlightInfoRecord sub-record goes under "flt1" whatever the providerId.
			if (unitedFlightInfoRecord != null) {
				json.put("flt1", unitedFlightInfoRecord.getJSONObject());
			}
		} catch (JSONException e) {
			OmLogger.error("SMC.FlightInfoRecord", "JSONException:", e.getMessage());
		}
		return json;
	}
}
