/*
 * Collects the parts of an active session (start, network, auth, geo point, scans, speed tests and
 * a Wi-Fi disconnect reason) through a chained Builder and nests each part's own JSON under a
 * short key. Every part is optional: null parts are skipped, and the two lists add their key only
 * when they produce at least one element. The inherited end time is always written as "et". A
 * JSONException stops filling the object, and the partly filled object is logged about and
 * returned.
 */
package com.sollevel.demeter.records;

import com.sollevel.util.OmLogger;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The record representing information for an active session.
 */
public class ActiveRecord extends BaseRecord {
  private static String logTag = "OM.ActiveRecord";

  private ActiveStartRecord activeStartRecord;
  private NetworkRecord networkRecord;
  private AuthRecord authRecord;
  private List<ScanRecord> scanRecords;
  private GeoRecord geoPointRecord;
  private List<SpeedRecord> speedTestRecords;
  private int wifiDisconnectReason;

  public ActiveRecord(Builder builder) {
    super(builder);
    this.activeStartRecord = builder.activeStartRecord;
    this.networkRecord = builder.networkRecord;
    this.authRecord = builder.authRecord;
    // The builder's list references are stored as they are, so later changes to those lists show
    // up when the record is serialized.
    this.scanRecords = builder.scanRecords;
    this.geoPointRecord = builder.geoPointRecord;
    this.speedTestRecords = builder.speedTestRecords;
    this.wifiDisconnectReason = builder.wifiDisconnectReason;
  }

  @Override
  public JSONObject getJSONObject() {
    JSONObject json = new JSONObject();
    try {
      if (activeStartRecord != null) {
        json.put("start", activeStartRecord.getJSONObject());
      }
      if (networkRecord != null) {
        json.put("net", networkRecord.getJSONObject());
      }
      if (authRecord != null) {
        json.put("auth", authRecord.getJSONObject());
      }
      // An empty speed test list leaves "spds" out entirely; for example, zero SpeedRecord entries
      // give no key rather than an empty array.
      if (speedTestRecords != null) {
        JSONArray spdtests = new JSONArray();
        for (SpeedRecord sr : speedTestRecords) {
          spdtests.put(sr.getJSONObject());
        }
        if (spdtests.length() > 0) {
          json.put("spds", spdtests);
        }
      }
      if (geoPointRecord != null) {
        json.put("gp", geoPointRecord.getJSONObject());
      }
      // Only -1 suppresses "dr". The builder field starts at -1, so a record built without
      // addWiFiDisconnectReason omits "dr".
      if (wifiDisconnectReason != -1) {
        json.put("dr", wifiDisconnectReason);
      }
      // Scans follow the same rule as speed tests, except that a null list is also logged as an
      // error; an empty list is silent.
      if (scanRecords != null) {
        JSONArray scans = new JSONArray();
        for (int i = 0; i < scanRecords.size(); i++) {
          scans.put(scanRecords.get(i).getJSONObject());
        }
        if (scans.length() > 0) {
          json.put("scans", scans);
        }
      }
      else {
        OmLogger.e(logTag, "scan records null");
      }
      // Written last and unconditionally, so a record with no parts at all still serializes as an
      // object holding just "et".
      json.put("et", endTimeStamp);
    }
    catch (JSONException e) {
      // All puts share one try block, so an exception drops every key that would have come after
      // the failing one.
      OmLogger.e(logTag, "JSONException:", e.getMessage());
    }
    return json;
  }

  public static class Builder extends RecordBuilder {
    private ActiveStartRecord activeStartRecord;
    private NetworkRecord networkRecord;
    private List<ScanRecord> scanRecords;
    private AuthRecord authRecord;
    private GeoRecord geoPointRecord;
    private List<SpeedRecord> speedTestRecords;
    /**
     * Passing -1 to addWiFiDisconnectReason puts the builder back into its unset state; any other
     * code, including 0, is written.
     */
    private int wifiDisconnectReason = -1;

    public Builder addActiveStartRecord(ActiveStartRecord activeStartRecord) {
      this.activeStartRecord = activeStartRecord;
      return this;
    }

    public Builder addAuthRecord(AuthRecord authRecord) {
      this.authRecord = authRecord;
      return this;
    }

    public Builder addGeoPointRecord(GeoRecord geoPointRecord) {
      this.geoPointRecord = geoPointRecord;
      return this;
    }

    public Builder addNetworkRecord(NetworkRecord networkRecord) {
      this.networkRecord = networkRecord;
      return this;
    }

    public Builder addScanRecords(List<ScanRecord> scans) {
      this.scanRecords = scans;
      return this;
    }

    public Builder addSpeedTestRecord(List<SpeedRecord> speedTestRecords) {
      this.speedTestRecords = speedTestRecords;
      return this;
    }

    public Builder addWiFiDisconnectReason(int reasonCode) {
      this.wifiDisconnectReason = reasonCode;
      return this;
    }

    public ActiveRecord build() {
      return new ActiveRecord(this);
    }
  }
}
