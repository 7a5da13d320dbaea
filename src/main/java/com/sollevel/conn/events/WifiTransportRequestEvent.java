package com.sollevel.conn.events;

import com.sollevel.activation.ConnectionSource;
import com.sollevel.conn.result.ConnectionTransitionEvent;
import com.sollevel.conn.wlan.WifiNetwork;

/**
 * Event requesting the wifi transport for the specified wifi network.
 */
public class WifiTransportRequestEvent extends ConnectivityEvent {
    /**
     * The ConnectionTransitionEvent payload carries only source and network, with no auth method
     * or status attached.
     */
    public WifiTransportRequestEvent(ConnectionSource connSrc, WifiNetwork wifiNetwork) {
        super("WifiTransportRequestEvent");
        this.payload = new ConnectionTransitionEvent(connSrc, wifiNetwork);
    }
}
