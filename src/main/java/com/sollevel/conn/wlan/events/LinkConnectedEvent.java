package com.sollevel.conn.wlan.events;

import com.sollevel.conn.wlan.WifiNetwork;

/**
 * Wi-Fi link event "LinkConnectedEvent", posted by WifiConnectionManager for the given network.
 */
public class LinkConnectedEvent extends WifiLinkEvent
{

    public LinkConnectedEvent(WifiNetwork wifi)
    {
        super("LinkConnectedEvent", wifi);
    }
}
