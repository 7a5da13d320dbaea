/*
 * Reports a manual profile update as one of three outcomes, fixed at construction. It extends
 * OMConnectionAnalyticsBaseEvent rather than OMEvent directly.
 */
package com.sollevel.events;


/**
 * Result of a manual profile update.
 */
public class OMUpdateNetworkEvent extends OMConnectionAnalyticsBaseEvent {

    private final UpdateNetworkAction updateNetworkAction;

    public OMUpdateNetworkEvent(UpdateNetworkAction updateNetworkAction) {
        this.updateNetworkAction = updateNetworkAction;
    }

    public UpdateNetworkAction getUpdateNetworkAction() {
        return updateNetworkAction;
    }

    public enum UpdateNetworkAction {
        AVAILABLE,
        NOT_AVAILABLE,
        FAILED
    }
}
