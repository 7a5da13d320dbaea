package com.sollevel.conn.wlan.events;

import com.sollevel.conn.wlan.WifiNetwork;

/**
 * Wi-Fi link event "LinkDisconnectingEvent", posted by WifiConnectionManager for the given network.
 */
public class LinkDisconnectingEvent extends WifiLinkEvent
{

    public LinkDisconnectingEvent(WifiNetwork wifi)
    {
        super("LinkDisconnectingEvent", wifi);
    }
}
