package com.sollevel.events;

import com.sollevel.conn.wlan.WifiNetwork;

/**
 * A policy asks to ignore a connection to this network.
 */
public class OMIgnoreConnectEvent extends OMEvent {

    private final WifiNetwork network;

    public OMIgnoreConnectEvent(WifiNetwork network) {
        this.network = network;
    }

    public WifiNetwork getNetwork() {
        return network;
    }
}
