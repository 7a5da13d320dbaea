/*
 * Signals that a connection to the given Wi-Fi network may go ahead, with the source that started
 * it. Unlike the pre-connect event it extends OMEvent directly, so it is not an analytics base
 * event.
 */
package com.sollevel.events;

import com.sollevel.activation.ConnectionSource;
import com.sollevel.conn.wlan.WifiNetwork;

/**
 * The policies let a connection to this network go ahead.
 */
public class OMProceedConnectEvent extends OMEvent {

    private final WifiNetwork wifiNetwork;
    private final ConnectionSource connectionMode;

    public OMProceedConnectEvent(WifiNetwork wifiNetwork, ConnectionSource connectionMode) {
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
