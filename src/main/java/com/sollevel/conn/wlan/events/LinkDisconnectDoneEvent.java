package com.sollevel.conn.wlan.events;

import com.sollevel.conn.wlan.WifiNetwork;

/**
 * Wi-Fi link event "LinkDisconnectDoneEvent", posted by WifiConnectionManager for the given network.
 */
public class LinkDisconnectDoneEvent extends WifiLinkEvent
{

    public LinkDisconnectDoneEvent(WifiNetwork wifi)
    {
        super("LinkDisconnectDoneEvent", wifi);
    }
}
