/*
 * Pairs a network collection with the reason it was published; both are fixed at construction and
 * returned unchanged by the getters.
 */
package com.sollevel.events;

import com.sollevel.network.NetworkCollection;

/**
 * The available networks changed, and why.
 */
public class OMAvailableNetworksEvent extends OMEvent {

    private final NetworkCollection networkList;
    private final EventType updateType;

    public OMAvailableNetworksEvent(NetworkCollection networkList, EventType updateType) {
        this.networkList = networkList;
        this.updateType = updateType;
    }

    public NetworkCollection getNetworkList() {
        return networkList;
    }

    public EventType getUpdateType() {
        return updateType;
    }

    /**
     * Tells a fresh scan result apart from an assessment, connection-status or provisioning
     * refresh of the same list.
     */
    public enum EventType {
        ScanCompleted,
        AssessmentUpdate,
        ConnectionStatusUpdate,
        ProvisionCompleted
    }
}
