package com.sollevel.events;

import com.sollevel.conn.wlan.WifiNetwork;

/**
 * A policy asks to log in to this network.
 */
public class OMLoginEvent extends OMEvent {

    private final WifiNetwork wifiNetwork;

    public OMLoginEvent(WifiNetwork wifiNetwork) {
        this.wifiNetwork = wifiNetwork;
    }

    public WifiNetwork getWifiNetwork() {
        return wifiNetwork;
    }
}
