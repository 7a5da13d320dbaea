/*
 * Counterpart of OMTransportAvailableEvent: holds the handle of the transport that was lost, set
 * once at construction.
 */
package com.sollevel.events;

import com.sollevel.conn.NetworkHandle;

/**
 * A requested transport network was lost.
 */
public class OMTransportLostEvent extends OMEvent {

    private final NetworkHandle transportNetwork;

    public OMTransportLostEvent(NetworkHandle transportNetwork) {
        this.transportNetwork = transportNetwork;
    }

    public NetworkHandle getTransportNetwork() {
        return transportNetwork;
    }
}
