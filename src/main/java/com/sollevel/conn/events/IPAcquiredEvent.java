package com.sollevel.conn.events;

import com.sollevel.activation.ConnectionSource;
import com.sollevel.conn.result.ClientIpResult;
import com.sollevel.conn.wlan.DhcpInfo2;
import com.sollevel.conn.wlan.WifiNetwork;

/**
 * Event sent from the MWI notifying that the client has acquired an IP from the AP
 */
public class IPAcquiredEvent extends ConnectivityEvent {

    /**
     * ip and dhcpInfo go to ClientIpResult unchanged; this class neither checks nor parses them.
     */
    public IPAcquiredEvent(ConnectionSource connSrc, WifiNetwork wifiNetwork, String ip, DhcpInfo2 dhcpInfo) {
        super("IPAcquiredEvent");
        this.payload = new ClientIpResult(connSrc, wifiNetwork, ip, dhcpInfo);
    }
}
