package com.sollevel.demeter.records;

import com.sollevel.util.OmLogger;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Aggregates an authentication phase: the list of AuthAttemptRecord, optional association, AmIOn
 * and flight info records, a result, a status code and an inherit source, plus start and end
 * times. getJSONObject first converts every attempt into the "atms" array, then nests the optional
 * records and writes the scalar fields. Some fields are public, so they can be read or replaced on
 * a built record.
 */
public class AuthRecord extends BaseRecord {
  private List<AuthAttemptRecord> authAttempts;
  private int        result;
  public  int        sqmStatusCode;
  private int        inheritSource;
  private FlightInfoRecord2 flightInfoRecord;
  public  AssociationRecord associationRecord;
  public  AmIOnRecord amIOnRecord;

  private AuthRecord(Builder builder) {
    super(builder);

    this.associationRecord = builder.associationRecord;
    this.amIOnRecord = builder.amIOnRecord;
    this.authAttempts = builder.authAttempts;
    this.result = builder.result;
    this.sqmStatusCode = builder.sqmStatusCode;
    this.inheritSource = builder.inheritSource;
    this.flightInfoRecord = builder.flightInfoRecord;
  }
        
  @Override
  public JSONObject getJSONObject() {
    JSONObject json = new JSONObject();
    JSONArray arr = new JSONArray();

    // This loop runs before the try block, and the builder leaves authAttempts null unless
    // addAuthAttemptsRecord is called. getJSONObject therefore needs a non-null list to have been
    // set; an empty list gives an empty "atms" array.
    for (int i = 0; i < authAttempts.size(); i++) {
      arr.put(authAttempts.get(i).getJSONObject());
    }
    try {
      if (associationRecord != null) {
        json.put("assoc", associationRecord.getJSONObject());
      }
      if (amIOnRecord != null) {
        json.put("amion", amIOnRecord.getJSONObject());
      }
      if (flightInfoRecord != null) {
        json.put("fi", flightInfoRecord.getJSONObject());
      }
      // Scalars are written even when unset: result, status code and inherit source each default
      // to 0.
      json.put("st",  startTimeStamp);
      json.put("atms", arr);
      json.put("r",  result);
      json.put("sc", sqmStatusCode);
      json.put("fl", inheritSource);
      json.put("et", endTimeStamp);
    }
    catch (JSONException e) {
      OmLogger.e("OM.AuthRecord", "JSONException:", e.getMessage());
    }
    return json;
  }

  public static class Builder extends RecordBuilder {

    /**
     * Unlike the other builders in this package, this list has no empty default, so it stays null
     * until addAuthAttemptsRecord supplies one.
     */
    private List<AuthAttemptRecord> authAttempts;
    private int         result;
    private int         sqmStatusCode;
    private int         inheritSource;
    private FlightInfoRecord2 flightInfoRecord;
    private AssociationRecord associationRecord;
    private AmIOnRecord amIOnRecord;

    public Builder addAmIOnRecord(AmIOnRecord amIOnRecord) {
      this.amIOnRecord = amIOnRecord;
      return this;
    }

    public Builder addAssociationRecord(AssociationRecord associationRecord) {
      this.associationRecord = associationRecord;
      return this;
    }

    public Builder addAuthAttemptsRecord(List<AuthAttemptRecord> authAttempts) {
      this.authAttempts = authAttempts;
      return this;
    }

    public Builder addFlightInfoRecord(FlightInfoRecord2 flightInfoRecord) {
      this.flightInfoRecord = flightInfoRecord;
      return this;
    }

    /**
     * The value is stored as inheritSource and written under "fl".
     */
    public Builder addInheritSource(int connectionDecisionSource) {
      this.inheritSource = connectionDecisionSource;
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

    public AuthRecord build() {
      return new AuthRecord(this);
    }
  }
}
