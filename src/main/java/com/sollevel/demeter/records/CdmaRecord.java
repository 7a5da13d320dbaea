/*
 * Pairs a CDMA signal record with a CDMA identity record under a timestamp, and converts that pair
 * to and from JSON with the keys "t", "sig" and "it". fromJson gets its builder from
 * RecordBuilderFactory and feeds it the parsed parts, while getJSONObject writes each part only
 * when present.
 */
package com.sollevel.demeter.records;

import com.sollevel.util.OmLogger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * CDMA record includes signal and identity records.
 */
public class CdmaRecord extends TimedRecord {
  private CdmaSignalRecord signalRecord;
  private CdmaIdentityRecord identityRecord;

  public CdmaRecord(Builder builder) {
    super(builder);
    this.signalRecord = builder.signalRecord;
    this.identityRecord = builder.identityRecord;
  }

  public static CdmaRecord fromJson(JSONObject json) {
    CdmaRecord rec = null;
    if (json != null) {
      // The factory result is cast to this Builder, so if code 26 does not yield a
      // CdmaRecord.Builder the cast throws ClassCastException.
      Builder b = (Builder) RecordBuilderFactory.createBuilder(26);
      b.addTimeStamp(json.optLong("t"));
      // A missing "sig" or "it" passes null to the sub-record's fromJson. Whatever that returns is
      // stored, and a null part is skipped on output.
      b.addSignalRecord(CdmaSignalRecord.fromJson(json.optJSONObject("sig")));
      b.addIdentityRecord(CdmaIdentityRecord.fromJson(json.optJSONObject("it")));
      rec = b.build();
    }
    return rec;
  }

  @Override
  public JSONObject getJSONObject() {
    JSONObject json = new JSONObject();
    try {
      json.put("t", timeStamp);
      if (identityRecord != null) {
        json.put("it", identityRecord.getJSONObject());
      }
      if (signalRecord != null) {
        json.put("sig", signalRecord.getJSONObject());
      }
    }
    catch (JSONException e) {
      OmLogger.e("OM.CDMARecord", "Exception:", e.getMessage());
    }
    return json;
  }

  public static class Builder extends TimedRecord.Builder {

    private CdmaSignalRecord signalRecord;
    private CdmaIdentityRecord identityRecord;

    public Builder addIdentityRecord(CdmaIdentityRecord identityRecord) {
      this.identityRecord = identityRecord;
      return this;
    }

    public Builder addSignalRecord(CdmaSignalRecord signalRecord) {
      this.signalRecord = signalRecord;
      return this;
    }

    public CdmaRecord build() {
      return new CdmaRecord(this);
    }
  }
}
