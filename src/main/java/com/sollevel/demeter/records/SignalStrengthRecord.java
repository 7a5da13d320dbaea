/*
 * Holds three integer signal readings (strength, level and ASU level) and maps them to and from
 * the JSON keys "ss", "ll" and "asu". fromJson builds through a factory-supplied Builder, and
 * getJSONObject always writes all three values.
 */
package com.sollevel.demeter.records;

import com.sollevel.util.OmLogger;

import org.json.JSONException;
import org.json.JSONObject;

public class SignalStrengthRecord extends BaseRecord {

  private int signalStrength;
  private int signalLevel;
  private int asuSignalLevel;

  public SignalStrengthRecord(Builder builder) {
    super(builder);
    this.signalStrength = builder.signalStrength;
    this.signalLevel = builder.signalLevel;
    this.asuSignalLevel = builder.asuSignalLevel;
  }

  /**
   * Null input returns null. A missing key reads as 0 through optInt, so after a round trip an
   * absent reading comes back as 0 rather than absent.
   */
  public static SignalStrengthRecord fromJson(JSONObject json) {
    SignalStrengthRecord rec = null;
    if (json != null) {
      // The cast requires the factory's builder for code 22 to be this class's Builder; otherwise
      // a ClassCastException is thrown.
      Builder b = (Builder) RecordBuilderFactory.createBuilder(22);
      b.addSignalLevel(json.optInt("ll"));
      b.addAsuSignalLevel(json.optInt("asu"));
      b.addSignalStrength(json.optInt("ss"));
      rec = b.build();
    }
    return rec;
  }

  @Override
  public JSONObject getJSONObject() {
    JSONObject json = new JSONObject();
    try {
      json.put("ss", signalStrength);
      json.put("ll", signalLevel);
      json.put("asu", asuSignalLevel);
    }
    catch (JSONException e) {
      OmLogger.e("OM.ScanRecord", "Exception:", e.getMessage());
    }
    return json;
  }

  public static class Builder extends RecordBuilder {
    private int signalStrength;
    private int signalLevel;
    private int asuSignalLevel;

    public Builder addAsuSignalLevel(int asuSignalLevel) {
      this.asuSignalLevel = asuSignalLevel;
      return this;
    }

    public Builder addSignalLevel(int signalLevel) {
      this.signalLevel = signalLevel;
      return this;
    }

    public Builder addSignalStrength(int signalStrength) {
      this.signalStrength = signalStrength;
      return this;
    }

    public SignalStrengthRecord build() {
      return new SignalStrengthRecord(this);
    }
  }
}
