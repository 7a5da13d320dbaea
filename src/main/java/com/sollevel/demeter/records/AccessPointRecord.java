/*
 * Holds one Wi-Fi access point's SSID, BSSID, link speed, frequency and signal strength. It is
 * built through AccessPointRecordBuilder and converted to and from JSON with short keys.
 */
package com.sollevel.demeter.records;

import com.sollevel.util.OmLogger;
import com.sollevel.util.StringUtil2;

import org.json.JSONException;
import org.json.JSONObject;

public class AccessPointRecord extends BaseRecord
{
    private String ssid;
    private String bssid;
    private String linkSpeed;
    private String frequency;
    private long signalStrength;

    @Override
    public JSONObject getJSONObject()
    {
        // The keys "s", "b", "ls", "fc" and "ss" match those read by fromJson. A null string field
        // is left out, because org.json's put removes a key whose value is null. A JSONException
        // is logged and the partly filled object is returned.
        JSONObject o = new JSONObject();

        try
        {
            o.put("s", ssid);
            o.put("b", bssid);
            o.put("ls", linkSpeed);
            o.put("fc", frequency);
            o.put("ss", signalStrength);
        } 
        catch (JSONException e) 
        {
            OmLogger.e("AccessPointRecord", "JSONException: " + e.getMessage());
        }
        
        return o;
    }

    /**
     * Returns null only for null input. optString gives an empty string for a missing "s", "b" or
     * "fc", and optLong gives 0 for a missing "ss", so those fields are never null after parsing.
     */
    public static AccessPointRecord fromJson(JSONObject json)
    {
        AccessPointRecord record = null;
        
        if (json != null)
        {
            AccessPointRecordBuilder builder = new AccessPointRecordBuilder();
            
            builder.addSSID(json.optString("s"))
            .addBSSID(json.optString("b"))
            .addFrequency(json.optString("fc"))
            .addSignalStrength(json.optLong("ss"));
            
            // Link speed is set only when non-empty. A record written with a null linkSpeed has no
            // "ls" key, so it reads back with null rather than an empty string.
            String linkSpeed = json.optString("ls");
            if (!StringUtil2.isNullOrEmpty(linkSpeed))         
                builder.addLinkSpeed(linkSpeed);

            record = builder.build();
        }
        return record;
    }

    /**
     * Setters only store a value and return this for chaining. Fields never set stay null or 0,
     * and build copies them into a new record.
     */
    public static class AccessPointRecordBuilder extends RecordBuilder
    {
        private String ssid;
        private String bssid;
        private String linkSpeed;
        private String frequency;
        private long signalStrength;
        
        /**
         * @param ssid
         *         the SSID to set
         */
        public AccessPointRecordBuilder addSSID(String ssid)
        {
            this.ssid = ssid;
            return this;
        }

        /**
         * @param bssid
         *         the bssid to set
         */
        public AccessPointRecordBuilder addBSSID(String bssid)
        {
            this.bssid = bssid;
            return this;
        }

        /**
         * @param linkSpeed
         *         the linkSpeed to set
         */
        public AccessPointRecordBuilder addLinkSpeed(String linkSpeed)
        {
            this.linkSpeed = linkSpeed;
            return this;
        }

        /**
         * @param frequency
         *         the frequency to set
         */
        public AccessPointRecordBuilder addFrequency(String frequency)
        {
            this.frequency = frequency;
            return this;
        }

        /**
         * @param signalStrength
         *         the signalStrength to set
         */
        public AccessPointRecordBuilder addSignalStrength(long signalStrength)
        {
            this.signalStrength = signalStrength;
            return this;
        }

        public AccessPointRecord build()
        {
            return new AccessPointRecord(this);
        }        
        
    }

    public AccessPointRecord(AccessPointRecordBuilder builder)
    {
        super(builder);
        this.ssid = builder.ssid;
        this.bssid = builder.bssid;
        this.linkSpeed = builder.linkSpeed;
        this.frequency = builder.frequency;
        this.signalStrength = builder.signalStrength;
    }    
}
