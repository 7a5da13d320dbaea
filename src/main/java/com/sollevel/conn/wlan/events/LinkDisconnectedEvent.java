package com.sollevel.conn.wlan.events;

import com.sollevel.conn.wlan.WifiNetwork;

/**
 * Wi-Fi link event "LinkDisconnectedEvent", posted by WifiConnectionManager for the given network.
 */
public class LinkDisconnectedEvent extends WifiLinkEvent
{

    public LinkDisconnectedEvent(WifiNetwork wifi)
    {
        super("LinkDisconnectedEvent", wifi);
    }
}
