/*
 * Gathers device, install, product, profile and network details into one record and converts them
 * to and from a flat JSON object. fromJson reads every key with org.json's opt methods, feeds the
 * values through the builder's add methods and builds. getJSONObject writes the keys back, filling
 * gaps with "-1" placeholders or strings passed through StringUtil2.null2Empty. The defaults that
 * matter live in the builder, because the constructor overwrites every record field with the
 * builder's value.
 */
package com.sollevel.demeter.records;

import com.sollevel.util.OmLogger;
import com.sollevel.util.StringUtil2;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Data structure for containing device related information.
 */
public class DeviceRecord extends BaseRecord {
	/**
	 * Log tag shared by the builder's carrier-number parser and by getJSONObject.
	 */
	private static String TAG = "DeviceRecord";
    private String os;
    private String osVersion;
    private String installId;
    private String productName;
    private String productVersion;
    private String language;
    private String profileId;
    private String profileVersion;
    private long mobileCarrierNumber = -1;
    private String networkName;
    private String manufacturerName;
    private String modelName;
    private String sdkVersion;
    private String applicationId;
    private String preferenceProfileId;
    private String preferenceProfileVersion;
    private String preferenceProfileName;
    private String preferenceProfileType;
    private int locationPermissionInfo = 0;
    private String hotspotUUID = "-1";
    private int whiteBatteryInfo = 0;
    
    /**
     * Every field, including those with initializers above, is overwritten here, so a new record
     * holds the builder's defaults: -1 for the carrier number, "-1" for the preference profile id
     * and hotspot id, and 0 for the two int fields.
     */
    private DeviceRecord(DeviceRecordBuilder builder) {
        super(builder);
        this.os = builder.os;
        this.osVersion = builder.osVersion;
        this.installId = builder.installId;
        this.productName = builder.productName;
        this.productVersion = builder.productVersion;
        this.language = builder.language;
        this.profileId = builder.profileId;
        this.profileVersion = builder.profileVersion;
        this.mobileCarrierNumber = builder.mobileCarrierNumber;
        this.networkName = builder.networkName;
        this.manufacturerName = builder.manufacturerName;
        this.modelName = builder.modelName;
        this.sdkVersion = builder.sdkVersion;
        this.applicationId = builder.applicationId;
        this.preferenceProfileId = builder.preferenceProfileId;
        this.preferenceProfileVersion = builder.preferenceProfileVersion;
        this.preferenceProfileName = builder.preferenceProfileName;
        this.preferenceProfileType = builder.preferenceProfileType;
        this.locationPermissionInfo = builder.locationPermissionInfo;
        this.hotspotUUID = builder.hotspotUUID;
        this.whiteBatteryInfo = builder.whiteBatteryInfo;
    }

    public static class DeviceRecordBuilder extends RecordBuilder {
    	private String os;
        private String osVersion;
        private String installId;
        private String productName;
        private String productVersion;
        private String language;
        private String profileId;
        private String profileVersion;
        /**
         * Stays -1 unless addMobileCarrierNumber parses a number.
         */
        private long mobileCarrierNumber = -1;
        private String networkName;
        private String manufacturerName;
        private String modelName;
        private String sdkVersion;
        private String applicationId;
        /**
         * Unlike the record's own field, the builder starts this id at "-1".
         */
        private String preferenceProfileId = "-1";
        private String preferenceProfileVersion;
        private String preferenceProfileName;
        private String preferenceProfileType;
        /**
         * These three are public, so code in any package can set them directly as well as through
         * their add methods.
         */
        public int locationPermissionInfo = 0;
        public String hotspotUUID = "-1";
        public int whiteBatteryInfo = 0;

        public DeviceRecordBuilder addApplicationId(String applicationId) {
            this.applicationId = applicationId;
            return this;
        }

        public DeviceRecordBuilder addLocationPermissionInfo(int lpInfo) {
        	this.locationPermissionInfo = lpInfo;
        	return this;
        }
        
        public DeviceRecordBuilder addHotspotUUID(String hotspotUUID) {
        	this.hotspotUUID = hotspotUUID;
        	return this;
        }
        
        public DeviceRecordBuilder addWhiteBatteryInfo(int wbInfo) {
        	this.whiteBatteryInfo = wbInfo;
        	return this;
        }
        
        public DeviceRecordBuilder addInstallId(String installId) {
            this.installId = installId;
            return this;
        }

        public DeviceRecordBuilder addLanguage(String language) {
            this.language = language;
            return this;
        }

        public DeviceRecordBuilder addManufacturerName(String manufacturerName) {
            this.manufacturerName = manufacturerName;
            return this;
        }

        /**
         * Parses with Long.parseLong; input that StringUtil2.isNullOrEmpty flags is ignored, and
         * unparsable input is logged and ignored, so the previous value (-1 by default) remains.
         * Example: "4567" gives 4567, "00123" gives 123 with its leading zeros lost, and "45A"
         * leaves -1.
         */
        public DeviceRecordBuilder addMobileCarrierNumber(String mobileCarrierNumber) {
        	if (!StringUtil2.isNullOrEmpty(mobileCarrierNumber)) {
        		try {
        			this.mobileCarrierNumber = Long.parseLong(mobileCarrierNumber);
        		} catch (NumberFormatException nfe) {
        			OmLogger.error(TAG, "incorrect mcn: ", mobileCarrierNumber);
        		}
        	}
            return this;
        }

        public DeviceRecordBuilder addModelName(String modelName) {
            this.modelName = modelName;
            return this;
        }

        public DeviceRecordBuilder addNetworkName(String networkName) {
            this.networkName = networkName;
            return this;
        }

        public DeviceRecordBuilder addOS(String os) {
            this.os = os;
            return this;
        }

        public DeviceRecordBuilder addOSVersion(String osVersion) {
            this.osVersion = osVersion;
            return this;
        }

        public DeviceRecordBuilder addProductName(String productName) {
            this.productName = productName;
            return this;
        }

        public DeviceRecordBuilder addProductVersion(String productVersion) {
            this.productVersion = productVersion;
            return this;
        }

        public DeviceRecordBuilder addProfileId(String profileId) {
            this.profileId = profileId;
            return this;
        }

        public DeviceRecordBuilder addProfileVersion(String profileVersion) {
            this.profileVersion = profileVersion;
            return this;
        }

        public DeviceRecordBuilder addSdkVersion(String sdkVersion) {
            this.sdkVersion = sdkVersion;
            return this;
        }

        public DeviceRecordBuilder addPreferenceProfileId(String preferenceProfileId) {
            this.preferenceProfileId = preferenceProfileId;
            return this;
        }

        public DeviceRecordBuilder addPreferenceProfileVersion(String preferenceProfileVersion) {
            this.preferenceProfileVersion = preferenceProfileVersion;
            return this;
        }

        public DeviceRecordBuilder addPreferenceProfileName(String preferenceProfileName) {
            this.preferenceProfileName = preferenceProfileName;
            return this;
        }

        public DeviceRecordBuilder addPreferenceProfileType(String preferenceProfileType) {
            this.preferenceProfileType = preferenceProfileType;
            return this;
        }

        public DeviceRecord build() {
            return new DeviceRecord(this);
        }
    }

    /**
     * There is no null check here, unlike the sibling records' fromJson, so a null argument throws
     * NullPointerException; the cast needs RecordBuilderFactory code 0 to yield a
     * DeviceRecordBuilder.
     */
    public static DeviceRecord fromJson(JSONObject json) {
        DeviceRecordBuilder builder = (DeviceRecordBuilder) RecordBuilderFactory.createBuilder(0);

        builder.addTimeStamp(json.optLong("t"));
        // optString turns a missing key into "", so absent string fields come back as empty
        // strings rather than null.
        builder.addInstallId(json.optString("iid"));
        builder.addManufacturerName(json.optString("mfg"));
        builder.addModelName(json.optString("ml"));
        builder.addProductName(json.optString("pn"));
        builder.addProductVersion(json.optString("pv"));
        builder.addLanguage(json.optString("lang"));

        builder.addOS(json.optString("os"));
        builder.addOSVersion(json.optString("osv"));

        builder.addProfileId(json.optString("plid"));
        builder.addProfileVersion(json.optString("plv"));

        // A missing "ppid" replaces the builder's "-1" default with the empty string.
        builder.addPreferenceProfileId(json.optString("ppid"));
        builder.addPreferenceProfileVersion(json.optString("ppv"));
        builder.addPreferenceProfileName(json.optString("ppn"));
        builder.addPreferenceProfileType(json.optString("ppt"));

        builder.addSdkVersion(json.optString("sdkv"));
        builder.addApplicationId(json.optString("apid"));
        builder.addNetworkName(json.optString("n"));
        // A missing or non-numeric "mcn" leaves the carrier number at -1, because the parser skips
        // empty input and only logs bad input.
        builder.addMobileCarrierNumber(json.optString("mcn"));
        // A missing "lp" or "wbo" gives 0, the same value as the builder default.
        builder.addLocationPermissionInfo(json.optInt("lp"));
        builder.addWhiteBatteryInfo(json.optInt("wbo"));
        // A missing "dsuid" yields "" here, so the "-1" default survives only for records built
        // without fromJson.
        builder.addHotspotUUID(json.optString("dsuid"));
        
        return builder.build();
    }

    /**
     * Returns a JSON representation of the device record.
     */
    @Override
    public JSONObject getJSONObject() {
        JSONObject json = new JSONObject();
        try {
            // Writes "t" from the inherited timestamp; the required string keys that follow are
            // passed through StringUtil2.null2Empty before writing.
            json.put("t", timeStamp);
            json.put("iid", StringUtil2.null2Empty(installId));
            json.put("mfg", StringUtil2.null2Empty(manufacturerName));
            json.put("ml", StringUtil2.null2Empty(modelName));
            json.put("pn", StringUtil2.null2Empty(productName));
            json.put("pv", StringUtil2.null2Empty(productVersion));
            json.put("lang", StringUtil2.null2Empty(language));
            json.put("os", StringUtil2.null2Empty(os));
            json.put("osv", StringUtil2.null2Empty(osVersion));
            json.put("plid", StringUtil2.null2Empty(profileId));
            json.put("plv", StringUtil2.null2Empty(profileVersion));

            // The four preference-profile keys are optional: each is written only when
            // StringUtil2.isNullOrEmpty does not flag its value.
            if (!StringUtil2.isNullOrEmpty(preferenceProfileId))
                json.put("ppid", preferenceProfileId);
            if (!StringUtil2.isNullOrEmpty(preferenceProfileVersion))
                json.put("ppv", preferenceProfileVersion);
            if (!StringUtil2.isNullOrEmpty(preferenceProfileName))
                json.put("ppn", preferenceProfileName);
            if (!StringUtil2.isNullOrEmpty(preferenceProfileType))
                json.put("ppt", preferenceProfileType);

            json.put("sdkv", StringUtil2.null2Empty(sdkVersion));
            json.put("apid", StringUtil2.null2Empty(applicationId));
            json.put("lp", locationPermissionInfo);
            json.put("wbo", whiteBatteryInfo);
            // hotspotUUID is written as it stands, without the null2Empty pass the other strings
            // get.
            json.put("dsuid",hotspotUUID);
            
            // A network name that StringUtil2.isNullOrEmpty flags is written as "-1", so "n" is
            // present in every output.
            if (!StringUtil2.isNullOrEmpty(networkName)) {
            	json.put("n", networkName);
            } else {
            	json.put("n", "-1");
            }
            // Written as a number; -1 when no carrier number was parsed.
            json.put("mcn", mobileCarrierNumber);

        } catch (JSONException je) {
            // A JSONException is logged with the tag, and the partly filled object is still
            // returned.
            OmLogger.error(TAG, "JSONException: " + je.getMessage());
        }

        return json;
    }

}
