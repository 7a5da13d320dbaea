/*
 * One access point's view of a Wi-Fi network, converted to and from a flat JSON object. The
 * constructor copies every builder value. getJSONObject writes the fields under short keys, and
 * fromJson reads the same keys back into a Builder obtained from RecordBuilderFactory. Strings
 * that were null stay absent in the JSON and come back as null. Ints missing from the JSON come
 * back as 0.
 */
package com.sollevel.demeter.records;

import com.sollevel.util.OmLogger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One Wi-Fi network as seen at one access point, under short JSON keys: "s" SSID, "b" BSSID,
 * "sec" capabilities, "fc" frequency, "ss" signal level, "hd" hidden, "ls" link speed, "ncr"
 * no-connect reason, "at" auth type label.
 */
public class NetworkRecord extends BaseRecord {

    private String ssid;
    private String bssid;
    private String security;
    /**
     * Frequency and link speed are held as strings, not ints, so fromJson reads them with
     * optString. A number stored under "fc" or "ls" comes back in its string form, for example
     * 2412 becomes "2412".
     */
    private String frequency;
    private int signalStrength;
    private boolean hidden;
    private String linkSpeed;
    private int noConnectReason;
    private String authType;

    public NetworkRecord(Builder builder) {
        super(builder);
        ssid = builder.ssid;
        bssid = builder.bssid;
        security = builder.security;
        frequency = builder.frequency;
        signalStrength = builder.signalStrength;
        hidden = builder.hidden;
        linkSpeed = builder.linkSpeed;
        noConnectReason = builder.noConnectReason;
        authType = builder.authType;
    }

    @Override
    public JSONObject getJSONObject() {
        // Null strings leave their keys out, as JSONObject.put removes a key put with null.
        JSONObject json = new JSONObject();
        try {
            json.put("s", ssid);
            json.put("b", bssid);
            json.put("sec", security);
            json.put("fc", frequency);
            // "ss" and "ncr" are ints, so they are always present, even when 0.
            json.put("ss", signalStrength);
            // Hidden is written as 1 or 0, and fromJson treats only 1 as true. Any other value, or
            // a missing key, reads back as false.
            json.put("hd", hidden ? 1 : 0);
            json.put("ls", linkSpeed);
            json.put("ncr", noConnectReason);
            json.put("at", authType);
        } catch (JSONException e) {
            OmLogger.e("OM.NetworkRecord", "JSONException:", e.getMessage());
        }
        return json;
    }

    /**
     * Returns null for null input; reads the keys getJSONObject writes.
     */
    public static NetworkRecord fromJson(JSONObject json) {
        NetworkRecord record = null;
        if (json != null) {
            // The factory's builder for code 7 is cast here. The cast holds only if that code
            // gives this Builder; any other builder type throws ClassCastException.
            Builder builder = (Builder) RecordBuilderFactory.createBuilder(7);
            // The null fallback keeps a missing string key null rather than "". Re-encoding then
            // omits the key again, so the round trip does not add empty strings.
            builder.addSSID(json.optString("s", null))
                    .addBSSID(json.optString("b", null))
                    .addSecurity(json.optString("sec", null))
                    .addFrequency(json.optString("fc", null))
                    .addSignalStrength(json.optInt("ss"))
                    .addHidden(json.optInt("hd") == 1)
                    .addLinkSpeed(json.optString("ls", null))
                    .addNoConnectReason(json.optInt("ncr"))
                    .addAuthType(json.optString("at", null));
            record = builder.build();
        }
        return record;
    }

    /**
     * Values are held here until build. Anything never added stays null, 0 or false. Each build
     * call makes a new NetworkRecord from the current values, so one builder can produce several
     * records.
     */
    public static class Builder extends RecordBuilder {
        private String ssid;
        private String bssid;
        private String security;
        private String frequency;
        private int signalStrength;
        private boolean hidden;
        private String linkSpeed;
        private int noConnectReason;
        private String authType;

        public Builder addSSID(String ssid) {
            this.ssid = ssid;
            return this;
        }

        public Builder addBSSID(String bssid) {
            this.bssid = bssid;
            return this;
        }

        public Builder addSecurity(String security) {
            this.security = security;
            return this;
        }

        public Builder addFrequency(String frequency) {
            this.frequency = frequency;
            return this;
        }

        public Builder addSignalStrength(int signalStrength) {
            this.signalStrength = signalStrength;
            return this;
        }

        public Builder addHidden(boolean hidden) {
            this.hidden = hidden;
            return this;
        }

        public Builder addLinkSpeed(String linkSpeed) {
            this.linkSpeed = linkSpeed;
            return this;
        }

        public Builder addNoConnectReason(int noConnectReason) {
            this.noConnectReason = noConnectReason;
            return this;
        }

        public Builder addAuthType(String authType) {
            this.authType = authType;
            return this;
        }

        public NetworkRecord build() {
            return new NetworkRecord(this);
        }
    }
}
