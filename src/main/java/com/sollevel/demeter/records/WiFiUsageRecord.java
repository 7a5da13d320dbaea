/*
 * Stores received and transferred byte counts as longs and maps them to and from "rxb" and "txb".
 * Errors while writing are logged with Android's Log rather than the project logger.
 */
package com.sollevel.demeter.records;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class WiFiUsageRecord extends BaseRecord {

  private long receivedBytes;
  private long transferredBytes;

  public WiFiUsageRecord(Builder builder) {
    super(builder);
    receivedBytes = builder.receivedBytes;
    transferredBytes = builder.transferredBytes;
  }

  public static WiFiUsageRecord fromJson(JSONObject json) {
    WiFiUsageRecord rec = null;
    if (json != null) {
      Builder b = (Builder) RecordBuilderFactory.createBuilder(33);
      // Missing keys read as 0 through optLong, so parsing an empty object yields a record with
      // both counts at 0 rather than null. Only a null object gives null.
      b.setReceivedBytes(json.optLong("rxb"))
      .setTransferredBytes(json.optLong("txb"));
      rec = b.build();
    }
    return rec;
  }

  @Override
  public JSONObject getJSONObject() {
    JSONObject json = new JSONObject();
    try {
      // Both counts are always written, including when they are 0.
      json.put("rxb", receivedBytes);
      json.put("txb", transferredBytes);
    }
    catch (JSONException e) {
      Log.e("OM.WiFiUsageRecord", e.getMessage());
    }
    return json;
  }

  public static class Builder extends RecordBuilder {
    private long receivedBytes;
    private long transferredBytes;

    public WiFiUsageRecord build() {
      return new WiFiUsageRecord(this);
    }

    public Builder setReceivedBytes(long received) {
      this.receivedBytes = received;
      return this;
    }

    public Builder setTransferredBytes(long transferred) {
      this.transferredBytes = transferred;
      return this;
    }
  }
}
