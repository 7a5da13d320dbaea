/*
 * Reports whether a profile replacement completed or was aborted; as an analytics base subclass it
 * goes to the connection analytics handler.
 */
package com.sollevel.events;


/**
 * Replacing the profile completed or was aborted.
 */
public class OMReplaceProfileEvent extends OMConnectionAnalyticsBaseEvent {

    private final ReplaceState replaceState;

    public OMReplaceProfileEvent(ReplaceState replaceState) {
        this.replaceState = replaceState;
    }

    public ReplaceState getReplaceState() {
        return replaceState;
    }

    public enum ReplaceState {
        COMPLETE,
        ABORTED
    }
}
