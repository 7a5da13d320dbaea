package com.sollevel.events;


/**
 * Opt in or out of analytics data collection.
 */
public class OMAppOptOutEvent extends OMEvent {

    private final boolean appOptOut;

    public OMAppOptOutEvent(boolean appOptOut) {
        this.appOptOut = appOptOut;
    }

    public boolean getAppOptOut() {
        return appOptOut;
    }
}
