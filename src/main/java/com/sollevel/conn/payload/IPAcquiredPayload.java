package com.sollevel.conn.payload;

import com.sollevel.conn.wlan.DhcpInfo2;

/**
 * Payload of an acquired IP address. Implemented by conn.result.ClientIpResult.
 */
public interface IPAcquiredPayload extends NetworkPayload
{
    String getClientIP();

    DhcpInfo2 getDhcp();
}
