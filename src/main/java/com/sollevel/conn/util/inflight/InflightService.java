/*
 * Base for in-flight checks: subclasses report results to the optional StatusCallback and supply
 * the check interval they report.
 */
package com.sollevel.conn.util.inflight;

public abstract class InflightService {

    /**
     * Set by setServiceStatusCallback and read directly by subclasses; GogoInflightService drops
     * results while it is null.
     */
    StatusCallback statusCallback;

    public interface StatusCallback {
        void onServiceStatus(ServiceStatus serviceStatus,
                             int timeToNextCheckSeconds,
                             int checkIntervalSeconds);

        void onArchitectureStatus(ArchitectureStatus status);

        void onParseException();
    }

    abstract int getCheckIntervalSeconds();

    public abstract void checkInflightStatus();

    public abstract void getFlightInformation();

    public void setServiceStatusCallback(StatusCallback statusCallback) {
        this.statusCallback = statusCallback;
    }
}
