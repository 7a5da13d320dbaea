package com.sollevel.events;

import com.sollevel.conn.wlan.WifiNetwork;

/**
 * Asks for the Themis status of a network.
 */
public class OMFindThemisStatusEvent extends OMEvent {

    private final WifiNetwork network;

    public OMFindThemisStatusEvent(WifiNetwork network) {
        this.network = network;
    }

    public WifiNetwork getNetwork() {
        return network;
    }
}
