/*
 * Answers a Themis status lookup for one network by returning that network together with a flag
 * that is true only when a status was found.
 */
package com.sollevel.events;

import com.sollevel.conn.wlan.WifiNetwork;

/**
 * Whether a Themis status was found for a network.
 */
public class OMFindThemisStatusResultEvent extends OMEvent {

    private final WifiNetwork network;
    private final boolean themisStatusFound;

    public OMFindThemisStatusResultEvent(WifiNetwork network, boolean themisStatusFound) {
        this.network = network;
        this.themisStatusFound = themisStatusFound;
    }

    public WifiNetwork getNetwork() {
        return network;
    }

    public boolean isThemisStatusFound() {
        return themisStatusFound;
    }
}
