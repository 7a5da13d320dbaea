/*
 * Holds a moving flag and a list of ActivityRecord entries and converts them both ways. fromJson
 * rebuilds a record through the Builder from the keys "act", "mv", "t" and "et", and getJSONObject
 * writes the same keys back. Errors while writing are logged through ConnectionLog, and the partly
 * filled object is returned.
 */
package com.sollevel.demeter.records;

import com.sollevel.jsonlog.connection.ConnectionLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An activity recognition record which holds basic activity recognition
 * classifications (activity).
 */
public class ActivityRecognitionRecord extends BaseRecord {

  private boolean moving;
  private List<ActivityRecord> records;
  private static String logTag = "ActivityRecognitionRecord";

  public ActivityRecognitionRecord(Builder builder) {
    super(builder);
    this.moving = builder.moving;
    this.records = builder.records;
  }

  public static ActivityRecognitionRecord fromJson(JSONObject json) {
    ActivityRecognitionRecord rec = null;
    // A null input gives null, not an empty record. Missing keys fall back to the opt defaults of
    // false, 0 and no entries.
    if (json != null) {
      Builder builder = new Builder();
      JSONArray arr = json.optJSONArray("act");
      if (arr != null && arr.length() > 0) {
        for (int i = 0; i < arr.length(); i++) {
          JSONObject entry = arr.optJSONObject(i);
          // If ActivityRecord.fromJson returns null for an entry, addRecord drops it, so the list
          // can end up shorter than the array.
          ActivityRecord ar = ActivityRecord.fromJson(entry);
          builder.addRecord(ar);
        }
      }
      builder.addMoving(json.optBoolean("mv"))
        .addEndTimeStamp(json.optLong("et"))
        .addTimeStamp(json.optLong("t"));
      rec = builder.build();
    }
    return rec;
  }

  @Override
  public JSONObject getJSONObject() {
    JSONObject json = new JSONObject();
    try {
      json.put("t", timeStamp);
      json.put("mv", moving ? 1 : 0);
      json.put("et", endTimeStamp);
      JSONArray arr = new JSONArray();
      // "act" is always written, as an empty array when no entries were added.
      for (int i = 0; i < records.size(); i++) {
        ActivityRecord ar = records.get(i);
        arr.put(ar.getJSONObject());
      }
      json.put("act", arr);
    }
    catch (JSONException e) {
      ConnectionLog.e(logTag, "JSONException:", e.getMessage());
    }
    return json;
  }

  public static class Builder extends RecordBuilder {

    private boolean moving;
    private List<ActivityRecord> records = new ArrayList<ActivityRecord>();

    public Builder addMoving(boolean moving) {
      this.moving = moving;
      return this;
    }

    public Builder addRecord(ActivityRecord record) {
      // Null records are ignored here, so the list never holds a null for getJSONObject to call
      // into.
      if (record != null) {
        records.add(record);
      }
      return this;
    }

    public ActivityRecognitionRecord build() {
      return new ActivityRecognitionRecord(this);
    }
  }
}
