/*
 * Describes a location update request by interval, fastest interval and a single-update flag, all
 * fixed at construction; only forceUpdate can change afterwards, so set it before posting.
 */
package com.sollevel.events;


/**
 * Asks the location provider for updates.
 */
public class OMLocationRequestEvent extends OMEvent {

    private final long interval;
    private final long fastestInterval;
    private final boolean monoUpdate;
    /**
     * No setter exists, so getDisplacement() always returns 0f for every instance.
     */
    private float displacement = 0f;
    private boolean forceUpdate = false;

    public OMLocationRequestEvent(long interval, long fastestInterval, boolean monoUpdate) {
        this.interval = interval;
        this.fastestInterval = fastestInterval;
        this.monoUpdate = monoUpdate;
    }

    public long getInterval() {
        return interval;
    }

    public long getFastestInterval() {
        return fastestInterval;
    }

    public boolean isMonoUpate() {
        return monoUpdate;
    }

    public float getDisplacement() {
        return displacement;
    }

    public boolean isForceUpdate() {
        return forceUpdate;
    }

    public void setForceUpdate(boolean forceUpdate) {
        this.forceUpdate = forceUpdate;
    }
}
