/*
 * Describes one Wi-Fi association: start and end times from BaseRecord, an optional IP stack
 * record, a result code string and a signal strength. getJSONObject nests the IP stack under "ips"
 * and skips the signal strength while it still holds its unset value.
 */
package com.sollevel.demeter.records;

import com.sollevel.util.OmLogger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A Wi-Fi Association record.
 */
public class AssociationRecord extends BaseRecord {
  private IpStackRecord ipStackRecord;
  private String resultCode;
  private int signalStrength;

  public AssociationRecord(Builder builder) {
    super(builder);
    this.ipStackRecord = builder.ipStackRecord;
    this.resultCode = builder.resultCode;
    this.signalStrength = builder.signalStrength;
  }

  @Override
  public JSONObject getJSONObject() {
    JSONObject json = new JSONObject();
    try {
      json.put("st", startTimeStamp);
      if (ipStackRecord != null) {
        json.put("ips", ipStackRecord.getJSONObject());
      }
      json.put("et", endTimeStamp);
      // org.json removes a key put with a null value, so "rc" is absent unless addResultCode was
      // given a non-null string.
      json.put("rc", resultCode);
      // -130 marks an unset signal strength
      if (signalStrength != -130) {
        json.put("ss", signalStrength);
      }
    }
    catch (JSONException e) {
      OmLogger.e("OM.AssociationRecord", "Exception:", e.getMessage());
    }
    return json;
  }

  public static class Builder extends RecordBuilder {
    private IpStackRecord ipStackRecord;
    private String resultCode;
    /**
     * This starting value matches the check in getJSONObject, so a builder that never calls
     * addSignalStrength yields no "ss" key.
     */
    private int signalStrength = -130;

    public Builder addIPStack(IpStackRecord ipStackRecord) {
      this.ipStackRecord = ipStackRecord;
      return this;
    }

    public Builder addResultCode(String resultCode) {
      this.resultCode = resultCode;
      return this;
    }

    public Builder addSignalStrength(int signalStrength) {
      this.signalStrength = signalStrength;
      return this;
    }

    public AssociationRecord build() {
      return new AssociationRecord(this);
    }
  }
}
