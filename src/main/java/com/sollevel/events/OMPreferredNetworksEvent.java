/*
 * Carries the preferred network list and returns the very list object the sender passed, without
 * copying it.
 */
package com.sollevel.events;

import java.util.List;

/**
 * The preferred network list changed.
 */
public class OMPreferredNetworksEvent extends OMEvent {

    private final List<String> preferredList;

    public OMPreferredNetworksEvent(List<String> preferredList) {
        this.preferredList = preferredList;
    }

    public List<String> getPreferredList() {
        return preferredList;
    }
}
