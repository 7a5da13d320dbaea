/*
 * Holds an action type string and a JSON array of actions, set through the chained Builder, and
 * serializes them under "actionType" and "actions". The constructor is private, so records come
 * only from Builder.build().
 */
package com.sollevel.demeter.records;

import com.sollevel.util.OmLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An action record/event.
 */
public class ActionRecord extends BaseRecord {
  private String actionType;
  private JSONArray actions;

  private ActionRecord(Builder builder) {
    super(builder);
    this.actionType = builder.actionType;
    this.actions = builder.actions;
  }

  @Override
  public JSONObject getJSONObject() {
    JSONObject json = new JSONObject();
    try {
      // org.json removes a key whose value is null, so an unset type or array is left out of the
      // output rather than written as null.
      json.put("actionType", actionType);
      json.put("actions", actions);
    }
    catch (JSONException e) {
      OmLogger.e("SMC.ActionRecord", e.getMessage());
    }
    return json;
  }

  public static class Builder extends RecordBuilder {
    private String actionType;
    private JSONArray actions;

    public ActionRecord build() {
      return new ActionRecord(this);
    }

    public Builder setAction(JSONArray actions) {
      this.actions = actions;
      return this;
    }

    public Builder setType(String actionType) {
      this.actionType = actionType;
      return this;
    }
  }
}
