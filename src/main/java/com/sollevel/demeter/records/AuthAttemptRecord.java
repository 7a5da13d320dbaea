/*
 * Captures one authentication attempt: auth type, result, session id, status code, a login
 * sequence id, redirect data, the HTML forms and page sources seen, and curation records. The
 * Builder appends forms and pages one at a time but replaces the curation list as a whole; build()
 * hands all of it to a package-private constructor. getJSONObject always writes the scalar keys
 * and adds "frm", "pgsrc" and "curr" only when they have elements.
 */
package com.sollevel.demeter.records;

import com.sollevel.util.OmLogger;
import com.sollevel.util.StringUtil2;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class records information about an authentication attempt.
 */
public class AuthAttemptRecord extends BaseRecord {
  private String auth; // Authentication type.
  private int result;
  private String sessionId;
  private int sqmStatusCode;
  private String dsLoginSequence;
  private static String logTag = "OM.AuthAttemptRecord";
  private int redirectFlag = -1;
  private int numberRedirect = 1;
  private List<CurationRecord> curationRecords;
  /**
   * The constructor replaces these initial lists with the builder's own lists, so record and
   * builder share the same list objects. Forms or pages added to the builder after build()
   * therefore appear in the record too.
   */
  private List<String> forms = new LinkedList<String>();
  private List<String> pages = new LinkedList<String>();

  AuthAttemptRecord(Builder builder) {
    super(builder);
    this.auth = builder.auth;
    this.result = builder.result;
    this.sessionId = builder.sessionId;
    this.sqmStatusCode = builder.sqmStatusCode;
    this.dsLoginSequence = builder.dsLoginSequence;
    this.redirectFlag = builder.redirectFlag;
    this.numberRedirect = builder.numberRedirect;
    this.curationRecords = builder.curationRecords;
    this.forms = builder.forms;
    this.pages = builder.pages;
  }


  @Override
  public JSONObject getJSONObject() {
    JSONObject json = new JSONObject();
    try {
      json.put("a", StringUtil2.null2Empty(auth));
      json.put("st", startTimeStamp);
      json.put("r", result);
      json.put("usid", StringUtil2.null2Empty(sessionId));
      json.put("sc", sqmStatusCode);
      json.put("et", endTimeStamp);
      // A null login sequence makes org.json drop "dsid". By contrast, "a" and "usid" go through
      // null2Empty and are always put.
      json.put("dsid", dsLoginSequence);
      // Always written, as -1 and 1 when nothing changed them in the builder.
      json.put("rf", redirectFlag);
      json.put("nr", numberRedirect);
      JSONArray formArray = new JSONArray();
      for (String form : forms) {
        formArray.put(form);
      }
      JSONArray convertedPageList = new JSONArray();
      for (String pageSource : pages) {
        convertedPageList.put(pageSource);
      }
      // Both arrays are built first and added only when non-empty, so an attempt with no forms or
      // pages has neither key.
      if (formArray.length() > 0) {
        json.put("frm", formArray);
      }
      if (convertedPageList.length() > 0) {
        json.put("pgsrc", convertedPageList);
      }
      JSONArray arr = new JSONArray();
      // A null curation list and an empty one both leave "curr" out.
      if (curationRecords != null && curationRecords.size() > 0) {
	      for (CurationRecord curationRecord : curationRecords) {
	        arr.put(curationRecord.getJSONObject());
	      }
      }
      if (arr.length() > 0) {
	      json.put("curr", arr);
      }
    }
    catch (JSONException e) {
      OmLogger.e(logTag, "JSONException:", e.getMessage());
    }
    return json;
  }

  public static class Builder extends RecordBuilder {
    private String auth;
    private int result;
    private String sessionId;
    private int sqmStatusCode;
    private List<CurationRecord> curationRecords = new LinkedList<CurationRecord>();
    public String dsLoginSequence;
    /**
     * There is no add method for redirectFlag; being public, it is assigned directly on the
     * builder, and otherwise -1 is written.
     */
    public int redirectFlag = -1;
    public int numberRedirect = 1;
    private List<String> forms = new LinkedList<String>();
    private List<String> pages = new LinkedList<String>();

    public Builder addAuth(String authMethod) {
      this.auth = authMethod;
      return this;
    }

    /**
     * Replaces the default empty list. Null is accepted and only suppresses "curr".
     */
    public Builder addCurationRecords(List<CurationRecord> curationRecords) {
      this.curationRecords = curationRecords;
      return this;
    }

    public Builder addDSLoginSequence(String dsLoginSequence) {
      this.dsLoginSequence = dsLoginSequence;
      return this;
    }

    /**
     * Appends in call order, and duplicates are kept, so adding the same form twice puts it twice
     * in "frm".
     */
    public Builder addForm(String form) {
      forms.add(form);
      return this;
    }

    public Builder addNumberRedirect(int numberRedirect) {
      this.numberRedirect = numberRedirect;
      return this;
    }

    public Builder addPage(String page) {
      pages.add(page);
      return this;
    }

    public Builder addResult(int result) {
      this.result = result;
      return this;
    }

    public Builder addSQMStatusCode(int sqmStatusCode) {
      this.sqmStatusCode = sqmStatusCode;
      return this;
    }

    public Builder addSessionId(String sessionId) {
      this.sessionId = sessionId;
      return this;
    }

    public AuthAttemptRecord build() {
      return new AuthAttemptRecord(this);
    }
  }
}
