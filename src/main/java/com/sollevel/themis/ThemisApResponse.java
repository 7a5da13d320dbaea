/*
 * Holds a response listing network entries together with tags, a prefix, a maximum segment size,
 * QoE metrics, a mobile flag, a location and a profile restriction value. It is built either from
 * a cached JSON string by parseJson, which marks it CACHE, or directly with a given ProbeSource.
 * getJsonString writes the keys back in the form parseJson reads. Network and QoE data are nested
 * as JSON strings, each serialized and parsed by its own class. Lookup helpers scan the network
 * list for entries with particular field values.
 */
package com.sollevel.themis;

import com.sollevel.themis.settings.UsePreference;
import com.sollevel.util.OmLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class contains the REST or JSON response from Themis.
 */
public class ThemisApResponse {

    /**
     * Records where a response came from; parseJson always uses CACHE.
     */
    public enum ProbeSource {
        DNS, REST, CACHE
    };

    public List<String> tags;
    public String prefix;
    public int maxSegmentSize;
    public QoeMetrics qoeMetrics;

    private boolean mobile;

    public ArrayList<ThemisNetworkResponse> networks;
    private final ProbeSource source;
    private UsePreference kronosState;
    private double latitude;
    private double longitude;
    private int profileRestricted;

    public ThemisApResponse(ProbeSource source) {
        tags = new ArrayList<String>();
        // The constructor and parseJson both default mss to -128, and getJsonString writes out
        // whatever value is held.
        maxSegmentSize = -128;
        mobile = false;
        networks = new ArrayList<ThemisNetworkResponse>();
        // -181 lies outside the valid range of both latitude and longitude, and getJsonString
        // writes it out unchanged when no location was set.
        latitude = -181;
        longitude = -181;

        // Defaults to use, so canUse returns true unless a ks value or setKronosState changes it.
        this.kronosState = UsePreference.use;
        this.profileRestricted = 0;
        this.source = source;
    }

    private String buildLabel(boolean sorted) {
        StringBuilder builder = new StringBuilder();
        // Sorting works on a copy, so the order of the tags field is not changed.
        List<String> tags = new ArrayList<String>(this.tags);

        if (sorted) {
            Collections.sort(tags);
        }

        builder.append('(');
        for (String t : tags) {
            builder.append(t.toLowerCase());
            builder.append(',');
        }
        // Removes only the trailing comma; with no tags the last character is '(' and the result
        // is the prefix plus "()". Example: prefix "p" with tags ["b","A"] sorts to ["A","b"] and
        // gives "p(a,b)", while unsorted it gives "p(b,a)". A null prefix appears as "null"
        // through string concatenation.
        if (builder.charAt(builder.length() - 1) == ',') {
            builder.deleteCharAt(builder.length() - 1);
        }
        builder.append(')');

        return prefix + builder.toString();
    }

    public static ThemisApResponse parseJson(String jsonShadow) {
        // deserialize from JSON
        ThemisApResponse parsedResponse = null;
        try {
            // A malformed string makes the whole parse return null through the JSONException
            // catch.
            JSONObject respObj = new JSONObject(jsonShadow);
           
            parsedResponse = new ThemisApResponse(ProbeSource.CACHE);

            int defaultMSS = -128;
            parsedResponse.maxSegmentSize = (!respObj.isNull("mss") ? respObj.getInt("mss") : defaultMSS);

            // "as" is required: getString throws JSONException when it is absent, so the method
            // returns null.
            String asEntry = respObj.getString("as");

            List<ThemisNetworkResponse> asResponses = ThemisNetworkResponse.parseJson(asEntry);
            parsedResponse.networks.addAll(asResponses);

            if (!respObj.isNull("qoe")) {
                // qoe is a nested JSON string, matching what getJsonString writes. A qoe string
                // that QoeMetrics.parseJson cannot read leaves qoeMetrics null without failing
                // this parse.
                String qoeJson = respObj.getString("qoe");
                parsedResponse.qoeMetrics = QoeMetrics.parseJson(qoeJson);
            }

            //Check and set the kronos state
            UsePreference defaultValue = UsePreference.use;
            // valueOf throws IllegalArgumentException for a name that is not in UsePreference;
            // that is not a JSONException, so it passes out of this method to the caller.
            parsedResponse.setKronosState(!respObj.isNull("ks") ? UsePreference.valueOf(respObj
                    .getString("ks")) : defaultValue);

            if (!respObj.isNull("pr")) {
                parsedResponse.setProfileRestricted(respObj.getInt("pr")); // will default to 0 if not present
            }

            if (!respObj.isNull("mob")) {
                parsedResponse.setIsMobile(respObj.getBoolean("mob"));
            }

            if (!respObj.isNull("lat")) {
                parsedResponse.setLatitude(respObj.getDouble("lat"));
            }

            if (!respObj.isNull("lng")) {
                parsedResponse.setLongitude(respObj.getDouble("lng"));
            }

        } catch (JSONException je) {
            OmLogger.error("OM.ThemisAPResponse", "Exception occurred ", je);
            return null;
        }

        return parsedResponse;
    }

    public boolean canUse() {
        return (kronosState == UsePreference.use);
    }

    /**
     * The copy shares the networks and tags lists with this object, so changes to either list show
     * in both.
     */
    public ThemisApResponse clone(ProbeSource source) {
        ThemisApResponse clonedResponse = new ThemisApResponse(source);

        clonedResponse.networks = this.networks;
        clonedResponse.tags = this.tags;
        clonedResponse.mobile = this.mobile;
        clonedResponse.kronosState = this.kronosState;
        clonedResponse.maxSegmentSize = this.maxSegmentSize;
        clonedResponse.profileRestricted = this.profileRestricted;
        clonedResponse.latitude = this.latitude;
        clonedResponse.longitude = this.longitude;
        clonedResponse.prefix = this.prefix;

        return clonedResponse;
    }

    public String getJsonString() {
        JSONObject result = new JSONObject();

        try {
            result.put("mss", this.maxSegmentSize);
            // The networks are written as a JSON string, the form parseJson reads back through
            // getString.
            result.put("as", ThemisNetworkResponse.getResponseJsonString(this.networks));
            result.put("ks", this.kronosState.toString());
            result.put("pr", this.profileRestricted);

            if (this.qoeMetrics != null) {
                result.put("qoe", QoeMetrics.getResponseJsonString(this.qoeMetrics));
            }

            result.put("mob", this.isMobile());

            result.put("lat", this.latitude);
            result.put("lng", this.longitude);
        } catch (Exception e) {
            // Put errors are only logged, so the returned string holds whatever keys were added
            // before the failure.
            OmLogger.error("OM.ThemisAPResponse", "Exception occurred ", e);
        }
        return result.toString();
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /**
     * Returns the first network whose predictedBytes equals 1, or null when none does.
     */
    public ThemisNetworkResponse getProbeAuthEntry() {
        int defaultProbeAuthEntry = 1;

        for (int i = 0; i < networks.size(); i++) {
            if (networks.get(i).predictedBytes == defaultProbeAuthEntry) {
                return networks.get(i);
            }
        }
        return null;
    }

    public int getProfileRestricted() {
        return profileRestricted;
    }

    /**
     * Both responseCode and predictedBytes must equal 1; the first match in list order is
     * returned, and a null or empty list gives null.
     */
    public ThemisNetworkResponse getRecoveryProbe() {
        if (networks != null) {
            int acceptableResponse = 1;
            int recoveryProbeCheck = 1;
            for (int i = 0; i < networks.size(); i++) {
                if (networks.get(i).responseCode == acceptableResponse
                        && networks.get(i).predictedBytes == recoveryProbeCheck) {
                    return networks.get(i);
                }
            }
        }
        return null;
    }

    public ProbeSource getSource() {
        return source;
    }

    /**
     * Returns the live list rather than a copy, so callers' changes affect this response.
     */
    public ArrayList<ThemisNetworkResponse> getThemisNetworksResponse() {
        return networks;
    }

    public boolean isMobile() {
        return mobile;
    }

    public void setIsMobile(boolean isMobile) {
        this.mobile = isMobile;

    }

    public void setKronosState(UsePreference state) {
        this.kronosState = state;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setProfileRestricted(int profileRestricted) {
        this.profileRestricted = profileRestricted;
    }

    @Override
    public String toString() {
        return buildLabel(false);
    }
}
