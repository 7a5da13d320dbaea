/*
 * Holds the outcome of one finished speed test: its statistics, whether the user started it, its
 * mode, its network, its start and end times and a status code. The constructor sets every value
 * once and each getter returns it unchanged. Only getTestType derives a value.
 */
package com.sollevel.events;

import com.fendatro.smartconnect.SmartConnectConfig.SpeedTestMode;
import com.fendatro.smartconnect.nettest.SpeedTestStats;
import com.sollevel.conn.ConnectionRecord;

/**
 * A speed test finished. The test type is the ordinal of its mode (0 none).
 */
public class OMSpeedTestCompleteEvent extends OMEvent {

    private final SpeedTestStats stats;
    private final boolean userTriggered;
    private final SpeedTestMode testMode;
    private final ConnectionRecord network;
    private final long startTime;
    private final long endTime;
    private final int statusCode;

    /**
     * Stores every value exactly as passed.
     */
    public OMSpeedTestCompleteEvent(SpeedTestStats stats, boolean userTriggered, SpeedTestMode testMode, ConnectionRecord network, long startTime, long endTime, int statusCode) {
        this.stats = stats;
        this.userTriggered = userTriggered;
        this.testMode = testMode;
        this.network = network;
        this.startTime = startTime;
        this.endTime = endTime;
        this.statusCode = statusCode;
    }

    public SpeedTestStats getSMCSpeedTestStats() {
        return stats;
    }

    public boolean getIsUserTriggered() {
        return userTriggered;
    }

    public SpeedTestMode getTestMode() {
        return testMode;
    }

    public ConnectionRecord getNetwork() {
        return network;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public int getStatusCode() {
        return statusCode;
    }

    /**
     * A null mode returns 0, the same number as the mode whose ordinal is 0. For example, the
     * third declared mode gives 2, so reordering the constants of SpeedTestMode changes every
     * number reported here.
     */
    public int getTestType() {
        return testMode == null ? 0 : testMode.ordinal();
    }
}
