/*
 * Turns a preference-profiles XML document into PreferenceProfile objects and reports them through
 * a ProfileCallback, reacting to the pull-parser events that the base class feeds into processXml.
 * Start tags supply attributes, which are either set directly on the open profile or kept in
 * scratch fields. End tags supply element text through getText, and that text sets the numeric
 * values. The QoE threshold and interface-monitoring sections gather their child values in scratch
 * fields and turn them into ConnectionThresholds or AimSettings when the section closes. Each
 * finished profile goes to addPreferenceProfile when its element ends, and closing
 * PreferenceProfiles reports the default id and the allow-modify flag.
 */
package com.sollevel.config;

import com.fendatro.smartconnect.ConnectionThresholds;
import com.fendatro.smartconnect.AimSettings;
import com.sollevel.util.OmLogger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class PreferenceProfilesParser extends XmlParserBase {
    /**
     * Receives the parser's results: one addPreferenceProfile call per complete profile, then
     * setDefaultPreferenceProfile and setAllowModifyFlag once the PreferenceProfiles element
     * closes.
     */
    public interface ProfileCallback {
        void addPreferenceProfile(PreferenceProfile profile);
        boolean setDefaultPreferenceProfile(String id);
        void setAllowModifyFlag(boolean allowModify);
    }

    /**
     * Log tag passed to every OmLogger call here.
     */
    private static final String tag = "PreferenceProfilesXml";
    private final String xmlRootName = "PreferenceProfilesXml";
    private final String tagProfiles = "PreferenceProfiles";
    private final String tagProfile = "PreferenceProfile";
    private final String tagBlacklistPeriod = "BlacklistPeriod";
    private final String tagBlacklistQoETooLowPeriod = "BlacklistQoETooLowPeriod";
    private final String tagDefaultConnectLagTime = "DefaultConnectLagTime";
    private final String tagDefaultConnectRssiThreshold = "DefaultConnectRSSIThreshold";
    private final String tagDefaultQoEThreshold = "DefaultQoEThreshold";
    private final String tagQoe = "QoE";
    private final String tagLatency = "Latency";
    private final String tagPacketLoss = "PacketLoss";
    private final String tagDownloadSpeed = "DownloadSpeed";
    private final String tagUploadSpeed = "UploadSpeed";
    private final String tagDefaultDisconnectRssiThreshold = "DefaultDisconnectRSSIThreshold";
    private final String tagDefaultRssiDisconnectLagTime = "DefaultRSSIDisconnectLagTime";
    private final String tagMaxUpdateInterval = "MaxUpdateInterval";
    private final String tagQoeCheckInterval = "QoECheckInterval";
    private final String tagWifiInterval = "WiFiInterval";
    private final String tagCellularInterval = "CellularInterval";
    private final String tagWifi = "WiFi";
    private final String tagCellular = "Cellular";
    private final String tagReconnectionTimeout = "ReconnectionTimeout";
    private final String tagUpdateInterval = "UpdateInterval";
    private final String tagMotionTracking = "MotionTracking";
    private final String tagWifiPoi = "WiFiPOI";
    private final String tagGeoFenceRadius = "GeoFenceRadius";
    private final String tagMaxGeoFences = "MaxGeoFences";
    private final String tagActiveInterfaceMonitoring = "ActiveInterfaceMonitoring";
    private final String tagOutBytesThreshold = "OutBytesThreshold";
    private final String tagInBytesThreshold = "InBytesThreshold";
    private final String tagMinConnectRanking = "MinConnectRanking";
    private final String attrId = "id";
    private final String attrName = "name";
    private final String attrVersion = "version";
    private final String attrDescription = "description";
    private final String attrEnabled = "enabled";
    private final String attrMedia = "media";
    private final String attrType = "type";
    private final String attrFrequency = "frequency";
    private final String attrDefault = "default";
    private final String valueWifi = "wifi";
    private final String valueCellular = "cellular";
    private final String attrCache = "cache";
    private final String attrCellularLatencyPercentage = "CellularLatencyPercentage";
    private final String attrPerformOnBearerChange = "performOnBearerChange";
    private final String attrAllowModify = "allowModify";
    private final String attrFlag = "flag";

    /**
     * Paths begin at the PreferenceProfiles element; each array names the chain of nested elements
     * that one branch in processXml matches.
     */
    private final String [] pathRoot = {tagProfiles};
    private final String [] pathProfile = {tagProfiles, tagProfile};
    private final String [] pathBlacklistPeriod = {tagProfiles, tagProfile, tagBlacklistPeriod};
    private final String [] pathBlacklistQoETooLowPeriod = {tagProfiles, tagProfile, tagBlacklistQoETooLowPeriod};
    private final String [] pathDefaultConnectLagTime = {tagProfiles, tagProfile, tagDefaultConnectLagTime};
    private final String [] pathDefaultConnectRssiThreshold = {tagProfiles, tagProfile, tagDefaultConnectRssiThreshold};
    private final String [] pathMinConnectRanking = {tagProfiles, tagProfile, tagMinConnectRanking};
    /**
     * QoE thresholds sit under DefaultQoEThreshold/QoE; each of the four child paths below reads
     * one number.
     */
    private final String [] pathQoe = {tagProfiles, tagProfile, tagDefaultQoEThreshold, tagQoe };
    private final String [] pathQoeLatency = {tagProfiles, tagProfile, tagDefaultQoEThreshold, tagQoe, tagLatency };
    private final String [] pathQoePacketLoss = {tagProfiles, tagProfile, tagDefaultQoEThreshold, tagQoe, tagPacketLoss };
    private final String [] pathQoeDownloadSpeed = {tagProfiles, tagProfile, tagDefaultQoEThreshold, tagQoe, tagDownloadSpeed };
    private final String [] pathQoeUploadSpeed = {tagProfiles, tagProfile, tagDefaultQoEThreshold, tagQoe, tagUploadSpeed };
    private final String [] pathDefaultDisconnectRssiThreshold = {tagProfiles, tagProfile, tagDefaultDisconnectRssiThreshold};
    private final String [] pathDefaultRssiDisconnectLagTime = {tagProfiles, tagProfile, tagDefaultRssiDisconnectLagTime};
    private final String [] pathMaxUpdateInterval = {tagProfiles, tagProfile, tagMaxUpdateInterval};
    private final String [] pathQoeCheckWifi = {tagProfiles, tagProfile, tagQoeCheckInterval, tagWifiInterval};
    private final String [] pathQoeCheckCellular = {tagProfiles, tagProfile, tagQoeCheckInterval, tagCellularInterval};
    private final String [] pathReconnectionTimeout = {tagProfiles, tagProfile, tagReconnectionTimeout};
    private final String [] pathUpdateInterval = {tagProfiles, tagProfile, tagUpdateInterval};
    private final String [] pathMotionTracking = {tagProfiles, tagProfile, tagMotionTracking};
    private final String [] pathWifiPoi = {tagProfiles, tagProfile, tagWifiPoi};
    private final String [] pathGeoFenceRadius = {tagProfiles, tagProfile, tagWifiPoi, tagGeoFenceRadius};
    private final String [] pathMaxGeoFences = {tagProfiles, tagProfile, tagWifiPoi, tagMaxGeoFences};
    private final String [] pathActiveInterfaceMonitoring = {tagProfiles, tagProfile, tagActiveInterfaceMonitoring};
    /**
     * Both the WiFi and Cellular monitoring sections have OutBytesThreshold and InBytesThreshold
     * children, read into the same shared scratch fields.
     */
    private final String [] pathAimWifi = {tagProfiles, tagProfile, tagActiveInterfaceMonitoring, tagWifi};
    private final String [] pathAimWifiOutBytes = {tagProfiles, tagProfile, tagActiveInterfaceMonitoring, tagWifi, tagOutBytesThreshold};
    private final String [] pathAimWifiInBytes = {tagProfiles, tagProfile, tagActiveInterfaceMonitoring, tagWifi, tagInBytesThreshold};
    private final String [] pathAimCellular = {tagProfiles, tagProfile, tagActiveInterfaceMonitoring, tagCellular};
    private final String [] pathAimCellularOutBytes = {tagProfiles, tagProfile, tagActiveInterfaceMonitoring, tagCellular, tagOutBytesThreshold};
    private final String [] pathAimCellularInBytes = {tagProfiles, tagProfile, tagActiveInterfaceMonitoring, tagCellular, tagInBytesThreshold};

    /**
     * Scratch values for the QoE block being read: media comes from the QoE start tag, the four
     * numbers come from its children, and all are combined when QoE closes. They are not reset
     * afterwards, so a later QoE block without, say, a Latency child reuses the previous block's
     * latency, or 0 if none was read.
     */
    private String qoeMedia;
    private int qoeLatency;
    private int qoePacketLoss;
    private int qoeDownloadSpeed;
    private int qoeUploadSpeed;
    /**
     * Captured from the PreferenceProfiles start tag; version goes into every profile constructed
     * afterwards, and the default id is reported when that element closes.
     */
    private String defaultProfileId;
    private String version;
    /**
     * Scratch values for the monitoring section being read, shared by WiFi and Cellular and never
     * reset: if WiFi sets InBytesThreshold to 500 and Cellular has no such child, the Cellular
     * AimSettings also gets 500.
     */
    private boolean aimEnabled;
    private int aimOutBytesThreshold;
    private int aimInBytesThreshold;
    /**
     * Read from the allowModify attribute of the root start tag; false when absent.
     */
    private boolean allowModifyFlag;

    /**
     * Profile being built; null outside a PreferenceProfile element and also when its start tag
     * lacked a basic attribute, in which case every branch guarded by currentProfile != null skips
     * that profile's contents.
     */
    PreferenceProfile currentProfile = null;

    private ProfileCallback callback;

    public PreferenceProfilesParser(ProfileCallback callback) {
        super();
        this.callback = callback;
    }

    /**
     * Returns 0 when the value is null, empty or not a number, logging a warning that names the
     * last element of the path; "42" gives 42, while "4x" gives 0 after a NumberFormatException.
     */
    private int parseInt(String val, String[] path) {
        int ret = 0;
        try {
            if (val != null && !val.equals("")) {
                ret = Integer.parseInt(val);
            } else {
                OmLogger.w(tag, "Attribute for ", path[path.length - 1], " is null");
            }
        } catch (NumberFormatException ex) {
            OmLogger.w(tag, "Exception: ", ex.toString());
        }
        return ret;
    }

    /**
     * Boolean.parseBoolean yields true only for "true" in any letter case, so "yes" or "1" give
     * false; null or empty input also gives false, with a warning.
     */
    private boolean parseBoolean(String val, String[] path) {
        boolean ret = false;
        try {
            if (val != null && !val.equals("")) {
                ret = Boolean.parseBoolean(val);
            } else {
                OmLogger.w(tag, "Attribute for ", path[path.length - 1], " is null");
            }
        } catch (NumberFormatException ex) {
            OmLogger.w(tag, "Exception: ", ex.toString());
        }
        return ret;
    }

    @Override
    protected boolean processXml(XmlPullParser xpp) throws XmlPullParserException {
        switch (xpp.getEventType()) {
        case XmlPullParser.START_TAG:
            // Root attributes are read first; the version must be known before any
            // PreferenceProfile start tag, since it is passed to each profile's constructor.
            if (isCurrentPath(pathRoot)) {
                defaultProfileId = xpp.getAttributeValue(null, attrDefault);
                allowModifyFlag = parseBoolean(xpp.getAttributeValue(null, attrAllowModify), pathRoot);
                version = xpp.getAttributeValue(null, attrVersion);
            } else if (isCurrentPath(pathProfile)) {
                String id = xpp.getAttributeValue(null, attrId);
                String name = xpp.getAttributeValue(null, attrName);
                String description = xpp.getAttributeValue(null, attrDescription);
                String type = xpp.getAttributeValue(null, attrType);
                // All four of id, name, description and type are required; if any is missing, only
                // an error is logged and currentProfile stays null, so that profile is skipped.
                if (id != null && name != null && description != null && type != null) {
                    currentProfile = new PreferenceProfile(id, version, name, description, type);
                } else {
                    OmLogger.e(tag, String.format("Preference Profile has invalid one of basic values for id :: %s , name :: %s , description :: %s, type :: %s",
                            id, name, description, type));
                }
            } else if (isCurrentPath(pathQoeCheckWifi) && currentProfile != null) {
                currentProfile.setIsQoECheckWiFiEnabled(parseBoolean(xpp.getAttributeValue(null, attrEnabled), pathQoeCheckWifi));
                // Speed-test type and frequency are read only when WiFi checking is enabled;
                // otherwise those setters are not called for this profile.
                if (currentProfile.getIsQoECheckWiFi()) {
                    currentProfile.setSpeedTestModeOnWiFi(xpp.getAttributeValue("", attrType));
                    currentProfile.setQoECheckIntervalWiFi(parseInt(xpp.getAttributeValue(null, attrFrequency), pathQoeCheckWifi));
                }
            } else if (isCurrentPath(pathQoeCheckCellular) && currentProfile != null) {
                // Unlike WiFi, the cellular enabled flag is not stored on the profile; it only
                // decides whether the remaining cellular attributes are read.
                if (parseBoolean(xpp.getAttributeValue(null, attrEnabled), pathQoeCheckCellular)) {
                    currentProfile.setPerformSpeedTestOnBearerChangeFlag(parseBoolean(xpp.getAttributeValue(null, attrPerformOnBearerChange), pathQoeCheckCellular));
                    currentProfile.setSpeedTestModeOnCellular(xpp.getAttributeValue("", attrType));
                    currentProfile.setQoECacheIntervalCellular(parseInt(xpp.getAttributeValue(null, attrCache), pathQoeCheckCellular));
                    currentProfile.setCellularLatencyPercentage(parseInt(xpp.getAttributeValue(null, attrCellularLatencyPercentage), pathQoeCheckCellular));
                }
            } else if (isCurrentPath(pathMotionTracking) && currentProfile != null) {
                currentProfile.setIsMotionTrackingEnabled(parseBoolean(xpp.getAttributeValue(null, attrEnabled), pathMotionTracking));
                // The flag attribute is read only when motion tracking is enabled.
                if (currentProfile.getIsMotionTrackingEnabled()) {
                    currentProfile.setMotionTrackingFlag(parseInt(xpp.getAttributeValue(null, attrFlag), pathMotionTracking));
                }
            } else if (isCurrentPath(pathWifiPoi) && currentProfile != null) {
                currentProfile.setIsWiFiPOIEnable(parseBoolean(xpp.getAttributeValue(null, attrEnabled), pathWifiPoi));
            } else if (isCurrentPath(pathActiveInterfaceMonitoring) && currentProfile != null) {
                currentProfile.setIsActiveInterfaceMonitoring(parseBoolean(xpp.getAttributeValue(null, attrEnabled), pathActiveInterfaceMonitoring));
            } else if (isCurrentPath(pathAimWifi) && currentProfile != null) {
                // Held until the matching end tag, where it is combined with the byte thresholds
                // read from the children.
                aimEnabled = parseBoolean(xpp.getAttributeValue(null, attrEnabled), pathAimWifi);
            } else if (isCurrentPath(pathAimCellular) && currentProfile != null) {
                aimEnabled = parseBoolean(xpp.getAttributeValue(null, attrEnabled), pathAimCellular);
            } else if (isCurrentPath(pathUpdateInterval) && currentProfile != null) {
                // Only the media attribute is read here; the interval itself is the element text,
                // read when the element closes.
                currentProfile.setUpdateMedia(xpp.getAttributeValue("", attrMedia));
            } else if (isCurrentPath(pathQoe) && currentProfile != null) {
                // Kept until QoE closes, where the media decides whether the thresholds go to WiFi
                // or Cellular.
                qoeMedia = xpp.getAttributeValue(null, attrMedia);
            }

            break;
        // Text events are ignored; element text is fetched through getText when the element ends.
        case XmlPullParser.TEXT:
            break;
        case XmlPullParser.END_TAG:
            // Numeric leaf elements are read at their end tag through getText, and parseInt turns
            // missing or bad text into 0.
            if (isCurrentPath(pathBlacklistPeriod) && currentProfile != null) {
                currentProfile.setBlackListPeriod(parseInt(getText(), pathBlacklistPeriod));
            } else if (isCurrentPath(pathBlacklistQoETooLowPeriod) && currentProfile != null) {
                currentProfile.setBlacklistQoETooLowPeriod(parseInt(getText(), pathBlacklistQoETooLowPeriod));
            } else if (isCurrentPath(pathDefaultConnectLagTime) && currentProfile != null) {
                currentProfile.setDefaultConnectLagTime(parseInt(getText(), pathDefaultConnectLagTime));
            } else if (isCurrentPath(pathDefaultConnectRssiThreshold) && currentProfile != null) {
                currentProfile.setDefaultConnectRSSIThreshold(parseInt(getText(), pathDefaultConnectRssiThreshold));
            } else if (isCurrentPath(pathMinConnectRanking) && currentProfile != null) {
                currentProfile.setMinConnectRanking(parseInt(getText(), pathMinConnectRanking));
            } else if (isCurrentPath(pathQoeLatency)) {
                qoeLatency = parseInt(getText(), pathQoeLatency);
            } else if (isCurrentPath(pathQoePacketLoss)) {
                qoePacketLoss = parseInt(getText(), pathQoePacketLoss);
            } else if (isCurrentPath(pathQoeDownloadSpeed)) {
                qoeDownloadSpeed = parseInt(getText(), pathQoeDownloadSpeed);
            } else if (isCurrentPath(pathQoeUploadSpeed)) {
                qoeUploadSpeed = parseInt(getText(), pathQoeUploadSpeed);
            } else if (isCurrentPath(pathQoe) && currentProfile != null) {

                // Media must match "wifi" or "cellular" exactly, case included; any other value,
                // such as "WiFi", or a missing attribute logs a warning, and the collected
                // thresholds are not applied.
                if (qoeMedia != null) {
                    if (qoeMedia.equals(valueWifi)) {
                        ConnectionThresholds smcQoEParams = new ConnectionThresholds(qoeLatency, qoePacketLoss
                                , qoeDownloadSpeed, qoeUploadSpeed);
                        OmLogger.i(tag, "SMCQoEParams for WiFi ", smcQoEParams.toString());
                        currentProfile.setQoEWiFiParam(smcQoEParams);
                    } else if (qoeMedia.equals(valueCellular)) {
                        ConnectionThresholds smcQoEParams = new ConnectionThresholds(qoeLatency, qoePacketLoss
                                , qoeDownloadSpeed, qoeUploadSpeed);
                        OmLogger.i(tag, "SMCQoEParams for Cellular ", smcQoEParams.toString());
                        currentProfile.setQoECellularParam(smcQoEParams);
                    } else {
                        OmLogger.w(tag, "Wrong media type set for QoE ", qoeMedia);
                    }
                } else {
                    OmLogger.w(tag, "Wrong media type set for QoE ", qoeMedia);
                }
            } else if (isCurrentPath(pathDefaultDisconnectRssiThreshold) && currentProfile != null) {
                currentProfile.setDefaultDisconnectRSSIThreshold(parseInt(getText(), pathDefaultDisconnectRssiThreshold));
            } else if (isCurrentPath(pathDefaultRssiDisconnectLagTime) && currentProfile != null) {
                currentProfile.setDefaultRSSIDisconnectLagTime(parseInt(getText(), pathDefaultRssiDisconnectLagTime));
            } else if (isCurrentPath(pathMaxUpdateInterval) && currentProfile != null) {
                currentProfile.setMaxUpdateInterval(parseInt(getText(), pathMaxUpdateInterval));
            } else if (isCurrentPath(pathReconnectionTimeout) && currentProfile != null) {
                currentProfile.setReconnectionTimeout(parseInt(getText(), pathReconnectionTimeout));
            } else if (isCurrentPath(pathUpdateInterval) && currentProfile != null) {
                currentProfile.setUpdateInterval(parseInt(getText(), pathUpdateInterval));
            } else if (isCurrentPath(pathGeoFenceRadius) && currentProfile != null) {
                currentProfile.setPOIGeoFenceRadius(parseInt(getText(), pathGeoFenceRadius));
            } else if (isCurrentPath(pathMaxGeoFences) && currentProfile != null) {
                currentProfile.setPOIMaxGeoFences(parseInt(getText(), pathMaxGeoFences));
            } else if (isCurrentPath(pathAimWifiOutBytes)) {
                aimOutBytesThreshold = parseInt(getText(), pathAimWifiOutBytes);
            } else if (isCurrentPath(pathAimWifiInBytes)) {
                aimInBytesThreshold = parseInt(getText(), pathAimWifiInBytes);
            } else if (isCurrentPath(pathAimCellularOutBytes)) {
                aimOutBytesThreshold = parseInt(getText(), pathAimCellularOutBytes);
            } else if (isCurrentPath(pathAimCellularInBytes)) {
                aimInBytesThreshold = parseInt(getText(), pathAimCellularInBytes);
            } else if (isCurrentPath(pathAimWifi) && currentProfile != null) {
                // Builds the settings from aimEnabled and the two shared threshold fields as they
                // stand when the section closes.
                currentProfile.setAIMForWiFi(new AimSettings(aimEnabled, aimOutBytesThreshold, aimInBytesThreshold));
            } else if (isCurrentPath(pathAimCellular) && currentProfile != null) {
                currentProfile.setAIMForCellular(new AimSettings(aimEnabled, aimOutBytesThreshold, aimInBytesThreshold));
            } else if (isCurrentPath(pathProfile) && currentProfile != null) {
                OmLogger.i(tag, "adding preference profile id ", currentProfile.getID());
                // The callback receives a new PreferenceProfile built from currentProfile;
                // clearing currentProfile afterwards means elements outside a profile are ignored
                // until the next valid start tag.
                callback.addPreferenceProfile(new PreferenceProfile(currentProfile));
                currentProfile = null;
            } else if (isCurrentPath(pathRoot)) {
                OmLogger.i(tag, "Set the default preference profile id = ", defaultProfileId);
                // The default id is null if the root had no default attribute; the boolean result
                // of setDefaultPreferenceProfile is not used.
                callback.setDefaultPreferenceProfile(defaultProfileId);
                callback.setAllowModifyFlag(allowModifyFlag);
            }
            break;
        }
        // Returns true for every event, handled or not.
        return true;
    }
}
