/*
 * Holds the network handle of a requested transport that came up. The handle is stored as given
 * and returned unchanged.
 */
package com.sollevel.events;

import com.sollevel.conn.NetworkHandle;

/**
 * A requested transport network became available.
 */
public class OMTransportAvailableEvent extends OMEvent {

    private final NetworkHandle transportNetwork;

    public OMTransportAvailableEvent(NetworkHandle transportNetwork) {
        this.transportNetwork = transportNetwork;
    }

    public NetworkHandle getTransportNetwork() {
        return transportNetwork;
    }
}
