package com.sollevel.conn.wlan.events;

import com.sollevel.conn.wlan.WifiNetwork;

/**
 * Wi-Fi link event "LinkInitiatedEvent", posted by WifiConnectionManager for the given network.
 */
public class LinkInitiatedEvent extends WifiLinkEvent
{

    public LinkInitiatedEvent(WifiNetwork wifi)
    {
        super("LinkInitiatedEvent", wifi);
    }
}
