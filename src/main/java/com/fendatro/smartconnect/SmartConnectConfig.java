package com.fendatro.smartconnect;

/**
 * Represents a set of parameters controlling the behavior of the SmartConnect software.
 *
 */
public interface SmartConnectConfig
{
    /**
     * Represents a selection mode. Available modes are WIFI_FIRST and ALWAYS_BEST_CONNECTED
     */
    enum SelectionMode
    {
        /**
         * Selection mode returned by getType.
         */
        WIFI_FIRST,

        ALWAYS_BEST_CONNECTED
    }

    /**
     * Represents the level of speed testing.
     */
    public enum SpeedTestMode
    {
        /**
         * NONE selects no speed testing.
         */
        NONE,

        LATENCY_ONLY,

        MINI_TEST,

        FULL_TEST
    }

    /**
     * Gets the version of this config instance.
     *
     * @return version of this config instance
     */
    public String getVersion();

    /**
     * Returns the type of this configuration.
     *
     * @return configuration type
     */
    public SelectionMode getType();

    /**
     * AIM settings are kept separately for WiFi and cellular.
     */
    public AimSettings getAIMForWiFi();

    public AimSettings getAIMForCellular();

    /**
     * Returns the ID of this configuration.
     *
     * @return configuration ID
     */
    public String getID();

    public String getName();

    public int getBlackListPeriod();

    /**
     * Retrieve the default connect RSSI threshold.
     *
     * @return default connect RSSI threshold
     */
    public int getDefaultConnectRSSIThreshold();

    /**
     * Retrieve the default disconnect RSSI threshold.
     *
     * @return default disconnect RSSI threshold
     */
    public int getDefaultDisconnectRSSIThreshold();

    /**
     * Retrieve the default RSSI disconnect lag time.
     *
     * @return default RSSI disconnect lag time
     */
    public int getDefaultRSSIDisconnectLagTime();

    /**
     * The speed-test level is configured per bearer, cellular here and WiFi below.
     */
    public SpeedTestMode getSpeedTestModeOnCellular();

    public SpeedTestMode getSpeedTestModeOnWiFi();

    /**
     * QoE thresholds apply to WiFi only.
     */
    public ConnectionThresholds getQoEWiFiParam();

    public int getMinConnectRanking();

    public int getCellularLatencyPercentage();

    /**
     * Cellular has a cache interval, while WiFi has a check interval.
     */
    public int getQoECacheIntervalCellular();

    public int getQoECheckIntervalWiFi();

    /**
     * Turns the WiFi QoE check on or off.
     */
    public boolean getIsQoECheckWiFi();

    public boolean getIsActiveInterfaceMonitoring();

    public boolean getIsWiFiPOIEnable();

    public boolean getPerformSpeedTestOnBearerChangeFlag();

    public boolean getIsMotionTrackingEnabled();

    public int getMotionFlag();
}
