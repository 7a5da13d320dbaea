package com.sollevel.events;

import java.util.List;

/**
 * The user changed the list of excluded networks.
 */
public class OMManualNetworkChangeEvent extends OMEvent {

    private final List<String> networks;

    public OMManualNetworkChangeEvent(List<String> networks) {
        this.networks = networks;
    }
}
