/*
 * Groups a list of AmIOnAttemptsRecord with an overall result code and a connection type.
 * getJSONObject writes the start time, then each attempt's JSON in list order under "atms", then
 * "r", "ct" and the end time.
 */
package com.sollevel.demeter.records;

import com.sollevel.util.OmLogger;
import com.sollevel.util.StringUtil2;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An AmIOn record.
 */
public class AmIOnRecord extends BaseRecord {
  private List<AmIOnAttemptsRecord> attempts;
  private int result;
  private String connectionType;
  private static String logTag = "OM.AmIOnRecord";

  public AmIOnRecord(Builder builder) {
    super(builder);
    this.attempts = builder.amIOnAttempts;
    this.result = builder.result;
    this.connectionType = builder.connectionType;
  }

  @Override
  public JSONObject getJSONObject() {
    JSONObject json = new JSONObject();
    try {
      json.put("st", startTimeStamp);

      // "atms" is left out both when the list is null and when it is empty. Because the builder
      // starts with an empty list, never calling addAmIOnAttempts also omits it.
      if (attempts != null && attempts.size() > 0) {
        JSONArray arr = new JSONArray();
        for (int i = 0; i < attempts.size(); i++) {
          arr.put(attempts.get(i).getJSONObject());
        }
        json.put("atms", arr);
      }
      // Always written; a result that was never set appears as 0.
      json.put("r", result);
      json.put("ct", StringUtil2.null2Empty(connectionType));
      json.put("et", endTimeStamp);
    }
    catch (JSONException e) {
      OmLogger.e(logTag, "JSONException:", e.getMessage());
    }
    return json;
  }

  public static class Builder extends RecordBuilder {

    private List<AmIOnAttemptsRecord> amIOnAttempts = new ArrayList<AmIOnAttemptsRecord>();
    private int result;
    private String connectionType;

    /**
     * Replaces the list and keeps the caller's reference. Passing null is allowed and only
     * suppresses "atms".
     */
    public Builder addAmIOnAttempts(List<AmIOnAttemptsRecord> amionAttempts) {
      this.amIOnAttempts = amionAttempts;
      return this;
    }

    public Builder addConnectionType(String connectionType) {
      this.connectionType = connectionType;
      return this;
    }

    public Builder addResult(int result) {
      this.result = result;
      return this;
    }

    public AmIOnRecord build() {
      return new AmIOnRecord(this);
    }
  }
}
