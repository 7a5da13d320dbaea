package com.sollevel.events;


/**
 * The user set the mobile-data usage limit.
 */
public class OMUsageLimitSetEvent extends OMUsageLimitEvent {

    private final float mdsLimit;

    public OMUsageLimitSetEvent(float mdsLimit) {
        this.mdsLimit = mdsLimit;
    }

    public float getMDSLimit() {
        return mdsLimit;
    }
}
