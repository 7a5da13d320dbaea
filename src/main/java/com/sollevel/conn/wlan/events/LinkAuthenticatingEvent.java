package com.sollevel.conn.wlan.events;

import com.sollevel.conn.wlan.WifiNetwork;

/**
 * Wi-Fi link event "LinkAuthenticatingEvent", posted by WifiConnectionManager for the given network.
 */
public class LinkAuthenticatingEvent extends WifiLinkEvent
{

    public LinkAuthenticatingEvent(WifiNetwork wifi)
    {
        super("LinkAuthenticatingEvent", wifi);
    }
}
