package com.sollevel.events;

import com.sollevel.conn.wlan.WifiNetwork;

/**
 * Themis reported this network as a false positive.
 */
public class OMThemisFalsePositiveResponseEvent extends OMEvent {

    private final WifiNetwork network;

    public OMThemisFalsePositiveResponseEvent(WifiNetwork network) {
        this.network = network;
    }

    public WifiNetwork getNetwork() {
        return network;
    }
}
