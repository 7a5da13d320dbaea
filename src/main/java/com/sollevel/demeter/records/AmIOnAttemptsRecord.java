/*
 * Records one attempt: the URL tried, an optional page source record, the HTTP status code, and
 * start and end times inherited from BaseRecord, all serialized by getJSONObject under short keys.
 * Values are set through the chained Builder and copied into the record on build().
 */
package com.sollevel.demeter.records;

import com.sollevel.util.OmLogger;
import com.sollevel.util.StringUtil2;

import org.json.JSONException;
import org.json.JSONObject;

public class AmIOnAttemptsRecord extends BaseRecord {

  private String url;
  private PageSourceRecord pageSourceRecord;
  private int httpStatusCode;

  public AmIOnAttemptsRecord(Builder builder) {
    super(builder);
    this.url = builder.url;
    this.pageSourceRecord = builder.pageSourceRecord;
    this.httpStatusCode = builder.httpStatusCode;
  }

  @Override
  public JSONObject getJSONObject() {
    JSONObject json = new JSONObject();
    try {
      json.put("st", startTimeStamp);
      json.put("et", endTimeStamp);
      json.put("ur", StringUtil2.null2Empty(url));
      // "pgsrc" is always present: a nested object when a page source was added, otherwise an
      // empty string, so readers must accept both types.
      if (pageSourceRecord != null) {
        json.put("pgsrc", pageSourceRecord.getJSONObject());
      }
      else {
        json.put("pgsrc", "");
      }
      json.put("sc",  httpStatusCode);
    }
    catch (JSONException e) {
      OmLogger.e("OM.AmIOnAttemptsRecord", "JSONException:", e.getMessage());
    }
    return json;
  }

  public static class Builder extends RecordBuilder {
    private String url;
    private PageSourceRecord pageSourceRecord;
    /**
     * Stays 0 when addHttpStatusCode is never called, and that 0 is still written as "sc".
     */
    private int httpStatusCode;

    public Builder addHttpStatusCode(int httpStatusCode) {
      this.httpStatusCode = httpStatusCode;
      return this;
    }

    public Builder addPageSourceRecord(PageSourceRecord pageSourceRecord) {
      this.pageSourceRecord = pageSourceRecord;
      return this;
    }

    public Builder addUrl(String url) {
      this.url = url;
      return this;
    }

    public AmIOnAttemptsRecord build() {
      return new AmIOnAttemptsRecord(this);
    }
  }
}
