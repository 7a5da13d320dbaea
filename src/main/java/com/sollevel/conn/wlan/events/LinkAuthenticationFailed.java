package com.sollevel.conn.wlan.events;

import com.sollevel.conn.wlan.WifiNetwork;

/**
 * Wi-Fi link event "LinkAuthenticationFailed", posted by WifiConnectionManager for the given network.
 */
public class LinkAuthenticationFailed extends WifiLinkEvent
{

    public LinkAuthenticationFailed(WifiNetwork wifi)
    {
        super("LinkAuthenticationFailed", wifi);
    }
}
