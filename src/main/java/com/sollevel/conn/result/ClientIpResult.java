package com.sollevel.conn.result;

import com.sollevel.activation.ConnectionSource;
import com.sollevel.conn.payload.IPAcquiredPayload;
import com.sollevel.conn.wlan.DhcpInfo2;
import com.sollevel.conn.wlan.WifiNetwork;

/**
 * Payload of an acquired IP address: the client IP and the DHCP information of the link.
 */
public class ClientIpResult extends ConnectionResult2 implements IPAcquiredPayload
{
    private final String clientIP;
    private final DhcpInfo2 dhcp;

    public ClientIpResult(ConnectionSource source, WifiNetwork network, String ip, DhcpInfo2 dhcpInfo)
    {
        super(source, network);
        this.clientIP = ip;
        this.dhcp = dhcpInfo;
    }

    @Override
    public String getClientIP()
    {
        return clientIP;
    }

    @Override
    public DhcpInfo2 getDhcp()
    {
        return dhcp;
    }
}
