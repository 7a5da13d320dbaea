/*
 * Announces the Wi-Fi network and connection source of a login about to begin. It holds the same
 * two fields as the pre-connect event but extends OMEvent directly, so it is not an analytics base
 * event.
 */
package com.sollevel.events;

import com.sollevel.activation.ConnectionSource;
import com.sollevel.conn.wlan.WifiNetwork;

/**
 * A login to this network is about to start.
 */
public class OMPreLoginEvent extends OMEvent {

    private final WifiNetwork wifiNetwork;
    private final ConnectionSource connectionMode;

    public OMPreLoginEvent(WifiNetwork wifiNetwork, ConnectionSource connectionMode) {
        this.wifiNetwork = wifiNetwork;
        this.connectionMode = connectionMode;
    }

    public WifiNetwork getWifiNetwork() {
        return wifiNetwork;
    }

    public ConnectionSource getConnectionMode() {
        return connectionMode;
    }
}
