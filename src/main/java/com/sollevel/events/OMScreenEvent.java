package com.sollevel.events;


/**
 * The screen was turned on or off.
 */
public class OMScreenEvent extends OMEvent {

    private final boolean screenOn;

    public OMScreenEvent(boolean screenOn) {
        this.screenOn = screenOn;
    }

    public boolean isScreenOn() {
        return screenOn;
    }
}
