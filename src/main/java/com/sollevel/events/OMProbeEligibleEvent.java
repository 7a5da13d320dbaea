package com.sollevel.events;


/**
 * Whether the connection manager is idle, so a Themis probe may run.
 */
public class OMProbeEligibleEvent extends OMEvent {

    private final boolean entered;

    public OMProbeEligibleEvent(boolean entered) {
        this.entered = entered;
    }

    public boolean isEntered() {
        return entered;
    }
}
