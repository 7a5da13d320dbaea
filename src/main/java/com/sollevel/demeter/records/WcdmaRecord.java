/*
 * Combines a signal strength record and a WCDMA identity record under a timestamp, and converts
 * them to and from JSON with the keys "t", "sig" and "it". Unlike CdmaRecord, the signal part is a
 * generic SignalStrengthRecord, parsed with SignalStrengthRecord.fromJson.
 */
package com.sollevel.demeter.records;

import com.sollevel.util.OmLogger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * WCDMA record. Includes WCDMA signal and identity components.
 */
public class WcdmaRecord extends TimedRecord {
  private SignalStrengthRecord signalRecord;
  private WcdmaIdentityRecord identityRecord;

  public WcdmaRecord(Builder builder) {
    super(builder);
    this.signalRecord = builder.signalRecord;
    this.identityRecord = builder.identityRecord;
  }

  public static WcdmaRecord fromJson(JSONObject json) {
    WcdmaRecord rec = null;
    if (json != null) {
      // The cast requires code 25 to yield this Builder, or a ClassCastException is thrown.
      Builder b = (Builder) RecordBuilderFactory.createBuilder(25);
      b.addTimeStamp(json.optLong("t"));
      // When "sig" is missing, optJSONObject gives null, SignalStrengthRecord.fromJson then
      // returns null, and no "sig" is written on output.
      b.addSignalRecord(SignalStrengthRecord.fromJson(json.optJSONObject("sig")));
      b.addIdentityRecord(WcdmaIdentityRecord.fromJson(json.optJSONObject("it")));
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
      OmLogger.e("OM.WcdmaRecord", "Exception:", e.getMessage());
    }
    return json;
  }

  public static class Builder extends TimedRecord.Builder {

    private SignalStrengthRecord signalRecord;
    private WcdmaIdentityRecord identityRecord;

    public Builder addIdentityRecord(WcdmaIdentityRecord identityRecord) {
      this.identityRecord = identityRecord;
      return this;
    }

    public Builder addSignalRecord(SignalStrengthRecord signalRecord) {
      this.signalRecord = signalRecord;
      return this;
    }

    public WcdmaRecord build() {
      return new WcdmaRecord(this);
    }
  }
}
