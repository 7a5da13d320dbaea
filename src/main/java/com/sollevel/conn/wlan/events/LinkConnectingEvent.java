package com.sollevel.conn.wlan.events;

import com.sollevel.conn.wlan.WifiNetwork;

/**
 * Wi-Fi link event "LinkConnectingEvent", posted by WifiConnectionManager for the given network.
 */
public class LinkConnectingEvent extends WifiLinkEvent
{

    public LinkConnectingEvent(WifiNetwork wifi)
    {
        super("LinkConnectingEvent", wifi);
    }
}
