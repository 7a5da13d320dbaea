/*
 * Asks for a switch-mode action on one Wi-Fi network to be recorded, with an optional untyped
 * extra; all three values are fixed at construction.
 */
package com.sollevel.events;

import com.sollevel.conn.ConnectionManager.SwitchMode;
import com.sollevel.conn.wlan.WifiNetwork;

/**
 * Asks the auto-connector to record a connection action on a network.
 */
public class OMRecordConnectionEvent extends OMEvent {

    private final WifiNetwork network;
    private final SwitchMode action;
    /**
     * Accepts any object or null, so a receiver must check its runtime type before casting.
     */
    private final Object extra;

    public OMRecordConnectionEvent(WifiNetwork network, SwitchMode action, Object extra) {
        this.network = network;
        this.action = action;
        this.extra = extra;
    }

    public WifiNetwork getNetwork() {
        return network;
    }

    public SwitchMode getAction() {
        return action;
    }

    public Object getExtra() {
        return extra;
    }
}
