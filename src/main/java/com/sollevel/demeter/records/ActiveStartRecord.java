/*
 * Describes the start of an active session: a timestamp, base session id, connection source,
 * decision source, connect reason, auth type, signal strength, optional network, scan and device
 * records, and a list of Kronos response records. The Builder gathers these with sentinel
 * defaults, and getJSONObject turns each into a short key, leaving out the ones still at their
 * sentinel. The "bsid" and "cs" strings are always put after passing through
 * StringUtil2.null2Empty, rather than being guarded by a null check like the nested records.
 */
package com.sollevel.demeter.records;

import com.sollevel.util.OmLogger;
import com.sollevel.util.StringUtil2;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Used to represent the active session start record which is
 * composed of the following: the base session id, the network
 * record, the scan record, the device record and the Kronos responses.
 */

public class ActiveStartRecord extends BaseRecord {
  private static String logTag = "ActiveStartRecord";

  private NetworkRecord networkRecord;
  private ScanRecord scanRecord;
  private DeviceRecord deviceRecord;
  private String baseSessionId;
  private String connectionSource;
  private List<KronosResponseRecord> kronosResponses;
  /**
   * The -1 here is always replaced in the constructor by the builder's value, which also starts at
   * -1.
   */
  private int decisionSource = -1; // connection decision source value
  /**
   * Starts at -1 through the builder; getJSONObject writes "cr" only for other values, so a reason
   * of 0 is written.
   */
  private int wifiConnectReason;
  private String authType;
  private int signalStrength;

  public ActiveStartRecord(Builder builder) {
    super(builder);
    this.networkRecord = builder.activeNetworkRecord;
    this.deviceRecord = builder.deviceRecord;
    this.scanRecord = builder.scanRecord;
    this.baseSessionId = builder.baseSessionId;
    this.connectionSource = builder.connectionSource;
    this.authType = builder.authType;
    this.kronosResponses = builder.kronosResponses;
    this.decisionSource = builder.decisionSource;
    this.wifiConnectReason = builder.wifiConnectReason;
    this.signalStrength = builder.signalStrength;
  }

  @Override
  public JSONObject getJSONObject() {
    JSONObject json = new JSONObject();
    try {
      json.put("t", timeStamp);

      if (networkRecord != null) {
        json.put("net", networkRecord.getJSONObject());
      }
      json.put("bsid", StringUtil2.null2Empty(baseSessionId));

      if (scanRecord != null) {
        json.put("scan", scanRecord.getJSONObject());
      }

      if (deviceRecord != null) {
        json.put("dv", deviceRecord.getJSONObject());
      }

      json.put("cs", StringUtil2.null2Empty(connectionSource));
      // Only -1 suppresses "ds"; for example, addDecisionSource(0) produces "ds": 0.
      if (decisionSource != -1) {
        json.put("ds", decisionSource);
      }
      if (wifiConnectReason != -1) {
        json.put("cr", wifiConnectReason);
      }
      if (!StringUtil2.isNullOrEmpty(authType)) {
        json.put("auth", authType);
      }

      // -130 marks an unset signal strength
      if (signalStrength != -130) {
        json.put("ss", signalStrength);
      }

      // The builder starts this list as an empty ArrayList, so "kr" is left out unless at least
      // one response is present. A list given to addKronosResponseList must not be null, because
      // size() is called on it directly.
      if (kronosResponses.size() > 0) {
        Iterator<KronosResponseRecord> it = kronosResponses.iterator();
        JSONArray jr = new JSONArray();
        while (it.hasNext()) {
          // Responses keep the list's iteration order in the "kr" array.
          jr.put(it.next().getJSONObject());
        }
        json.put("kr", jr);
      }
    }
    catch (JSONException e) {
      OmLogger.e(logTag, "Exception:", e.getMessage());
    }
    return json;
  }

  /**
   * Builder for the ActiveStartRecord.
   */
  public static class Builder extends BaseRecord.RecordBuilder {
    private NetworkRecord activeNetworkRecord;
    private DeviceRecord deviceRecord;
    private ScanRecord scanRecord;
    private String baseSessionId;
    private String connectionSource;
    private String authType;
    private List<KronosResponseRecord> kronosResponses = new ArrayList<KronosResponseRecord>();
    // connection decision source value, -1 when not set
    private int decisionSource = -1;
    private int wifiConnectReason = -1;
    /**
     * Passing -130 to addSignalStrength has the same effect as never calling it.
     */
    private int signalStrength = -130;

    public ActiveStartRecord build() {
      return new ActiveStartRecord(this);
    }

    public Builder addActiveNetworkRecord(NetworkRecord activeNetworkRecord) {
      this.activeNetworkRecord = activeNetworkRecord;
      return this;
    }

    public Builder addAuthType(String authType) {
      this.authType = authType;
      return this;
    }

    public Builder addBaseSessionId(String baseSessionId) {
      this.baseSessionId = baseSessionId;
      return this;
    }

    public Builder addConnectionSource(String connSource) {
      this.connectionSource = connSource;
      return this;
    }

    public Builder addDecisionSource(int decisionSource) {
      this.decisionSource = decisionSource;
      return this;
    }

    public Builder addDeviceRecord(DeviceRecord deviceRecord) {
      this.deviceRecord = deviceRecord;
      return this;
    }

    /**
     * Replaces the default empty list rather than appending to it, and keeps the caller's
     * reference.
     */
    public Builder addKronosResponseList(List<KronosResponseRecord> kronosResponseList) {
      this.kronosResponses = kronosResponseList;
      return this;
    }

    public Builder addScanRecord(ScanRecord scanRecord) {
      this.scanRecord = scanRecord;
      return this;
    }

    public Builder addSignalStrength(int signalStrength) {
      this.signalStrength = signalStrength;
      return this;
    }

    public Builder addWiFiConnectReason(int reason) {
      this.wifiConnectReason = reason;
      return this;
    }
  }
}
