/*
 * Holds one profile's network-selection preferences and serves them through the SmartConnectConfig
 * interface. Identity values (id, version, name, description, the raw type string and the
 * selection mode derived from it) are fixed when the object is built. Every other tuning value
 * starts at the Java default, except the cellular latency percentage (90) and both speed test
 * modes (NONE), and is filled in afterwards through the setters. Some setters translate their
 * input: a zero latency percentage falls back to 90, and speed-test strings map to enum values
 * with different fallbacks for Wi-Fi and cellular. Both constructors are package-private, so only
 * code in com.sollevel.config can create profiles, either fresh or as a field-by-field copy of
 * another.
 */
package com.sollevel.config;

import com.fendatro.smartconnect.AimSettings;
import com.fendatro.smartconnect.ConnectionThresholds;
import com.fendatro.smartconnect.SmartConnectConfig;
import com.sollevel.util.OmLogger;
import com.sollevel.util.StringUtil2;

/**
 * <p>Handles configuration per profile.
 */
public class PreferenceProfile implements SmartConnectConfig
{
    //Profiles only store preferences.

    private final String profileId;
    private final String version;
    private final String profileName;
    private final String description;
    /**
     * The raw text is kept alongside the derived type, so getStrType can return a value such as
     * null or "bestEffort" even though getType reports WIFI_FIRST for it.
     */
    private final String strType;
    /**
     * Final and derived once in the constructor; no setter exists, so a profile's selection mode
     * cannot change after construction.
     */
    private final SmartConnectConfig.SelectionMode type;
    private int blackListPeriod;
    // this is for temporarily blacklisting a Wi-Fi access point after low QoE is detected
    private int blacklistQoETooLowPeriod;
    /**
     * Both threshold objects stay null until their setters run, and callers of the getters must
     * handle that on a freshly built profile.
     */
    private ConnectionThresholds qoeCellularParam;
    private ConnectionThresholds qoeWiFiParam;
    private int defaultDisconnectRSSIThreshold;
    private int defaultConnectRSSIThreshold;
    private int defaultConnectLagTime;
    private int minConnectRanking;
    private int defaultRSSIDisconnectLagTime;
    private int maxUpdateInterval;
    private boolean isQoECheckWiFi;
    private int qoeCheckIntervalWiFi;
    // this specifies whether or not a speed test should be performed when going from Wi-Fi to Cellular or Cellular to Wi-Fi
    private boolean performSpeedTestOnBearerChangeFlag;
    private int qoeCacheIntervalCellular;
    private int reconnectionTimeout;
    private int updateInterval;
    private String updateMedia;
    private boolean isMotionTrackingEnabled;
    private int motionFlag;
    private boolean isWiFiPOIEnable;
    private int poiGeoFenceRadius;
    private int poiMaxGeoFences;
    // which speed test to run on Wi-Fi and on cellular
    private SpeedTestMode speedTestModeOnWiFi;
    private SpeedTestMode speedTestModeOnCellular;
    private AimSettings aimForWiFi;
    private AimSettings aimForCellular;
    /**
     * 90 is both the field default and the value setCellularLatencyPercentage substitutes for
     * zero, so the two must be kept in step if the default changes.
     */
    private int cellularLatencyPercentage = 90;
    private boolean isActiveInterfaceMonitoring;
    
    // Copy constructor
    PreferenceProfile(PreferenceProfile profile)
    {
        // Reads every field through the source's getters and assigns them directly.
        // Reference-typed values (thresholds, AimSettings, strings) end up shared between the two
        // profiles rather than duplicated, so mutating one of those objects is visible through
        // both.
        profileId = profile.getID();
        version = profile.getVersion();
        profileName = profile.getName();
        description = profile.getDescription();
        type = profile.getType();
        strType = profile.getStrType();
        blackListPeriod = profile.getBlackListPeriod();
        blacklistQoETooLowPeriod = profile.getBlacklistQoETooLowPeriod();
        defaultConnectLagTime = profile.getDefaultConnectLagTime();
        defaultConnectRSSIThreshold = profile.getDefaultConnectRSSIThreshold();
        minConnectRanking = profile.getMinConnectRanking();
        qoeCellularParam = profile.getQoECellularParam();
        qoeWiFiParam = profile.getQoEWiFiParam();
        defaultDisconnectRSSIThreshold = profile.getDefaultDisconnectRSSIThreshold();
        defaultRSSIDisconnectLagTime = profile.getDefaultRSSIDisconnectLagTime();
        maxUpdateInterval = profile.getMaxUpdateInterval();        
        isQoECheckWiFi = profile.getIsQoECheckWiFi();
        qoeCheckIntervalWiFi = profile.getQoECheckIntervalWiFi();
        performSpeedTestOnBearerChangeFlag = profile.getPerformSpeedTestOnBearerChangeFlag();
        qoeCacheIntervalCellular = profile.getQoECacheIntervalCellular();
        reconnectionTimeout = profile.getReconnectionTimeout();
        updateInterval = profile.getUpdateInterval();
        updateMedia = profile.getUpdateMedia();
        isMotionTrackingEnabled = profile.getIsMotionTrackingEnabled();
        motionFlag = profile.getMotionFlag();
        isWiFiPOIEnable = profile.getIsWiFiPOIEnable();
        poiGeoFenceRadius = profile.getPOIGeoFenceRadius();
        poiMaxGeoFences = profile.getPOIMaxGeoFences();
        speedTestModeOnWiFi = profile.getSpeedTestModeOnWiFi();
        speedTestModeOnCellular = profile.getSpeedTestModeOnCellular();
        aimForWiFi = profile.getAIMForWiFi();
        aimForCellular = profile.getAIMForCellular();
        // Assigned directly, so the setter's zero-to-90 substitution is not reapplied here.
        cellularLatencyPercentage = profile.getCellularLatencyPercentage();
        isActiveInterfaceMonitoring = profile.getIsActiveInterfaceMonitoring();
    }
    
    /**
     * Sets only identity and type. Numeric settings stay 0, flags stay false, and thresholds, AIM
     * settings and update media stay null until the matching setters are called.
     */
    PreferenceProfile(String id, String version, String profileName,
            String desc, String strType)
    {

        profileId = id;
        this.version = version;
        this.profileName = profileName;
        description = desc;
        this.strType = strType;
        // The null/empty guard keeps equals from being called on null. The match is exact and
        // case-sensitive: "alwaysBestConnected" gives ALWAYS_BEST_CONNECTED, while
        // "AlwaysBestConnected", "" or null all give WIFI_FIRST.
        if (!StringUtil2.isNullOrEmpty(strType)
                && strType.equals("alwaysBestConnected"))
        {
            type = SmartConnectConfig.SelectionMode.ALWAYS_BEST_CONNECTED;
        }
        else
        {
            type = SmartConnectConfig.SelectionMode.WIFI_FIRST;
        }
        // NONE is reported only while the speed-test setters have never been called. Any call to
        // them, even with null, replaces NONE with a real mode, because their fallbacks are
        // LATENCY_ONLY or MINI_TEST.
        speedTestModeOnWiFi = SpeedTestMode.NONE;
        speedTestModeOnCellular = SpeedTestMode.NONE;
    }
    
    @Override
    public AimSettings getAIMForCellular()
    {
        return aimForCellular;
    }

    @Override
    public AimSettings getAIMForWiFi()
    {
        return aimForWiFi;
    }

    /**
     * Returns the amount of time a Wi-Fi access point should be blacklisted for
     * 
     * @return blacklist period for a Wi-Fi access point
     */
    @Override
    public int getBlackListPeriod()
    {
        return blackListPeriod;
    }

    /**
     * Returns the amount of time that a Wi-Fi access point should be blacklisted for
     * after low QoE is detected
     * 
     * @return duration for Wi-Fi access point blacklisting
     */
    public int getBlacklistQoETooLowPeriod()
    {
        return blacklistQoETooLowPeriod;
    }

    @Override
    public int getCellularLatencyPercentage()
    {
        return cellularLatencyPercentage;
    }


    public int getDefaultConnectLagTime()
    {
        return defaultConnectLagTime;
    }

    @Override
    public int getDefaultConnectRSSIThreshold()
    {
        return defaultConnectRSSIThreshold;
    }

    @Override
    public int getDefaultDisconnectRSSIThreshold()
    {
        return defaultDisconnectRSSIThreshold;
    }

    @Override
    public int getDefaultRSSIDisconnectLagTime()
    {
        return defaultRSSIDisconnectLagTime;
    }

    public String getDescription()
    {
        return description;
    }

    @Override
    public String getID()
    {
        return profileId;
    }

    @Override
    public boolean getIsActiveInterfaceMonitoring()
    {
        return isActiveInterfaceMonitoring;
    }

    @Override
    public boolean getIsMotionTrackingEnabled()
    {
        return isMotionTrackingEnabled;
    }

    @Override
    public boolean getIsQoECheckWiFi()
    {
        return isQoECheckWiFi;
    }

    @Override
    public boolean getIsWiFiPOIEnable()
    {
        return isWiFiPOIEnable;
    }

    public int getMaxUpdateInterval()
    {
        return maxUpdateInterval;
    }

    @Override
    public int getMinConnectRanking()
    {
        return minConnectRanking;
    }

    @Override
    public int getMotionFlag()
    {
        return motionFlag;
    }

    @Override
    public String getName()
    {
        return profileName;
    }

    public int getPOIGeoFenceRadius()
    {
        return poiGeoFenceRadius;
    }

    public int getPOIMaxGeoFences()
    {
        return poiMaxGeoFences;
    }

    @Override
    public boolean getPerformSpeedTestOnBearerChangeFlag()
    {
        return performSpeedTestOnBearerChangeFlag;
    }

    @Override
    public int getQoECacheIntervalCellular()
    {
        return qoeCacheIntervalCellular;
    }

    public ConnectionThresholds getQoECellularParam()
    {
        return qoeCellularParam;
    }

    @Override
    public int getQoECheckIntervalWiFi()
    {
        return qoeCheckIntervalWiFi;
    }

    @Override
    public ConnectionThresholds getQoEWiFiParam()
    {
        return qoeWiFiParam;
    }

    /**
     * Timeout between successive connection attempts.
     * 
     * @return reconnect timeout
     */
    public int getReconnectionTimeout()
    {
        return reconnectionTimeout;
    }

    @Override
    public SpeedTestMode getSpeedTestModeOnCellular()
    {
        return speedTestModeOnCellular;
    }

    @Override
    public SpeedTestMode getSpeedTestModeOnWiFi()
    {
        return speedTestModeOnWiFi;
    }
    
    public String getStrType()
    {
        return strType;
    }

    @Override
    public SelectionMode getType()
    {
        return type;
    }

    /**
     * Returns the update interval
     */
    public int getUpdateInterval()
    {
        return updateInterval;
    }

    public String getUpdateMedia()
    {
        return updateMedia;
    }

    @Override
    public String getVersion()
    {
        return version;
    }

    /**
     * Stored as given, null included; getAIMForCellular returns whatever object was last passed
     * here.
     */
    public void setAIMForCellular(AimSettings aimForCellular)
    {
        this.aimForCellular = aimForCellular;
    }

    public void setAIMForWiFi(AimSettings aimForWiFi)
    {
        this.aimForWiFi = aimForWiFi;
    }

    public void setBlackListPeriod(final int blacklistPeriod)
    {
        blackListPeriod = blacklistPeriod;
    }

    /**
     * Independent of blackListPeriod; the two durations are set and read separately and neither is
     * derived from the other.
     */
    public void setBlacklistQoETooLowPeriod(final int blacklistPeriod)
    {
        blacklistQoETooLowPeriod = blacklistPeriod;
    }

    public void setCellularLatencyPercentage(final int receivedVal)
    {
        // Zero is treated as "not supplied" and replaced by 90. For example, 0 stores 90 and 75
        // stores 75; any other value, including negatives or values above 100, is stored
        // unchanged.
        if (receivedVal == 0)
        {
            OmLogger.info("ISMCPreferenceProfile",
                    "CellularLatencyPercentage is 0, will use the default value");
            cellularLatencyPercentage = 90; // use the default value
        }
        else
        {
            cellularLatencyPercentage = receivedVal;
        }
    }
    
    public void setDefaultConnectLagTime(final int connectLagTime)
    {
        defaultConnectLagTime = connectLagTime;
    }

    public void setDefaultConnectRSSIThreshold(final int connectRSSIThreshold)
    {
        defaultConnectRSSIThreshold = connectRSSIThreshold;
    }

    public void setDefaultDisconnectRSSIThreshold(
            final int defaultDisconnectRSSIThreshold)
    {
        this.defaultDisconnectRSSIThreshold = defaultDisconnectRSSIThreshold;
    }

    public void setDefaultRSSIDisconnectLagTime(final int rssiLagTime)
    {
        defaultRSSIDisconnectLagTime = rssiLagTime;
    }

    public void setIsActiveInterfaceMonitoring(boolean setting)
    {
        isActiveInterfaceMonitoring = setting;
    }

    public void setIsMotionTrackingEnabled(boolean motionTrackingEnabled)
    {
        isMotionTrackingEnabled = motionTrackingEnabled;
    }

    /**
     * The setter name differs from the getter, getIsQoECheckWiFi; both use the same field. The
     * value is logged before it is assigned.
     */
    public void setIsQoECheckWiFiEnabled(boolean isQoECheckEnabled)
    {
        OmLogger.debug("ISMCPreferenceProfile",
                "setIsQoECheckWiFiEnabled ", Boolean
                        .toString(isQoECheckEnabled));
        this.isQoECheckWiFi = isQoECheckEnabled;
    }

    public void setIsWiFiPOIEnable(boolean isPepPOIEnable)
    {
        this.isWiFiPOIEnable = isPepPOIEnable;
    }

    /**
     * Stored without comparison to updateInterval; nothing here keeps updateInterval within this
     * maximum.
     */
    public void setMaxUpdateInterval(final int maxUpdateInterval)
    {
        this.maxUpdateInterval = maxUpdateInterval;
    }

    public void setMinConnectRanking(final int minConnectRanking)
    {
        this.minConnectRanking = minConnectRanking;
    }

    /**
     * Writes the same field that getMotionFlag reads, despite the different names.
     */
    public void setMotionTrackingFlag(int motionTrackingFlag)
    {
        motionFlag = motionTrackingFlag;
    }

    public void setPOIGeoFenceRadius(int poiGeoFenceRadius)
    {
        this.poiGeoFenceRadius = poiGeoFenceRadius;
    }

    public void setPOIMaxGeoFences(int poiMaxGeoFences)
    {
        this.poiMaxGeoFences = poiMaxGeoFences;
    }

    public void setPerformSpeedTestOnBearerChangeFlag(
            boolean performSpeedTestOnBearerChangeFlag)
    {
        this.performSpeedTestOnBearerChangeFlag = performSpeedTestOnBearerChangeFlag;
    }

    public void setQoECacheIntervalCellular(int cacheInterval)
    {
        qoeCacheIntervalCellular = cacheInterval;
    }

    /**
     * Sets the QoE parameters for the cellular network
     * 
     * @param qoeCellularParam
     *            - QoE parameters for the cellular network
     */
    public void setQoECellularParam(
            ConnectionThresholds qoeCellularParam)
    {
        // The argument must not be null: toString is called on it for the debug log first, so null
        // throws NullPointerException and the field keeps its previous value.
        OmLogger.debug("ISMCPreferenceProfile",
                "setQoECellularParam ", qoeCellularParam.toString());
        this.qoeCellularParam = qoeCellularParam;
    }

    /**
     * Sets the QoE check interval on the Wi-Fi network
     * 
     * @param qoeCheckIntervalWiFi
     *            - QoE check interval on the Wi-Fi network
     */
    public void setQoECheckIntervalWiFi(int qoeCheckIntervalWiFi)
    {
        // Logs the incoming value, then stores it unchanged; no lower bound is applied, so zero or
        // negative intervals are kept as given.
        OmLogger.debug("ISMCPreferenceProfile",
                "setQoECheckIntervalWiFi ", Integer
                        .toString(qoeCheckIntervalWiFi));
        this.qoeCheckIntervalWiFi = qoeCheckIntervalWiFi;
    }

    /**
     * Sets the QoE parameters for the Wi-Fi network
     * 
     * @param qoeWiFiParam
     *            - QoE parameters for the Wi-Fi network
     */
    public void setQoEWiFiParam(
            ConnectionThresholds qoeWiFiParam)
    {
        // Same precondition as the cellular setter: toString runs before assignment, so passing
        // null throws NullPointerException and leaves qoeWiFiParam unchanged.
        OmLogger.debug("ISMCPreferenceProfile",
                "setQoEWiFiParam ", qoeWiFiParam.toString());
        this.qoeWiFiParam = qoeWiFiParam;
    }

    /**
     * Timeout between successive connection attempts.
     * 
     * @param reconnectionTimeout
     *            - reconnection timeout
     */
    public void setReconnectionTimeout(int reconnectionTimeout)
    {
        this.reconnectionTimeout = reconnectionTimeout;
    }

    public void setSpeedTestModeOnCellular(String speedTestModeOnCellular)
    {
        // Cellular mapping with exact, case-sensitive matches: "full" gives FULL_TEST and "mini"
        // gives MINI_TEST. Anything else, including null, "", "latency" or "Full", gives
        // LATENCY_ONLY. The null/empty checks only guard the equals calls.
        if (!StringUtil2.isNullOrEmpty(speedTestModeOnCellular)
                && speedTestModeOnCellular.equals("full"))
        {
            this.speedTestModeOnCellular = SpeedTestMode.FULL_TEST;
        }
        else if (!StringUtil2.isNullOrEmpty(speedTestModeOnCellular)
                && speedTestModeOnCellular.equals("mini"))
        {
            this.speedTestModeOnCellular = SpeedTestMode.MINI_TEST;
        }
        else // default is latency only
        {
            this.speedTestModeOnCellular = SpeedTestMode.LATENCY_ONLY;
        }
    }

    public void setSpeedTestModeOnWiFi(String speedTestModeOnWiFi)
    {
        // Wi-Fi mapping differs from cellular in its fallback: "latency" gives LATENCY_ONLY and
        // "full" gives FULL_TEST. Everything else, including "mini", null or "", gives MINI_TEST.
        // So null yields MINI_TEST here but LATENCY_ONLY on cellular.
        if (!StringUtil2.isNullOrEmpty(speedTestModeOnWiFi)
                && speedTestModeOnWiFi.equals("latency"))
        {
            this.speedTestModeOnWiFi = SpeedTestMode.LATENCY_ONLY;
        }
        else if (!StringUtil2.isNullOrEmpty(speedTestModeOnWiFi)
                && speedTestModeOnWiFi.equals("full"))
        {
            this.speedTestModeOnWiFi = SpeedTestMode.FULL_TEST;
        }
        else // default is mini test
        {
            this.speedTestModeOnWiFi = SpeedTestMode.MINI_TEST;
        }
    }



    public void setUpdateInterval(final int updateInterval)
    {
        this.updateInterval = updateInterval;
    }

    /**
     * The string is stored exactly as given, with no validation against known media names, and
     * stays null until this is called.
     */
    public void setUpdateMedia(final String updateMedia)
    {
        this.updateMedia = updateMedia;
    }
}
