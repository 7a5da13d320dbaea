/*
 * Wraps one ActionRecord together with a numeric id and an optional status code for output as
 * JSON; it only serializes and has no parser.
 */
package com.sollevel.demeter.records;

import com.sollevel.util.OmLogger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CurationRecord extends BaseRecord{
	private ActionRecord blob;
	private long blobId;
	private int status;

	private CurationRecord(CurationRecordBuilder builder) {
		super(builder);
		blobId = builder.blobId;
		blob = builder.blob;
		status = builder.status;
	}

	public static class CurationRecordBuilder extends RecordBuilder {
		private ActionRecord blob;
		private long blobId;
		/**
		 * -1 marks the status as unset; getJSONObject writes "sc" only when some other value was
		 * given.
		 */
		private int status = -1 ;

		public CurationRecord build() {
			return new CurationRecord(this);
		}

		public CurationRecordBuilder setBlob(ActionRecord r) {
			blob = r;
			return this;
		}
		public CurationRecordBuilder setBlobId(long l) {
			blobId = l;
			return this;
		}
		public CurationRecordBuilder setStatus(int s) {
			status = s;
			return this;
		}

	}

	@Override
	public JSONObject getJSONObject() {
		JSONObject json = new JSONObject();
		try {
			if (blob != null) {
				// The single blob goes out as a one-element array under "blb"; "blbId" is always
				// written, 0 if never set.
				JSONArray jsonArray = new JSONArray();
				jsonArray.put(blob.getJSONObject());
				json.put("blb", jsonArray);
			}
			json.put("blbId", blobId);
			if (status != -1) json.put("sc", status);
		} catch (JSONException e) {
			OmLogger.error("SMC.CurationRecord", e.getMessage());
		}
		return json;
	}
}
