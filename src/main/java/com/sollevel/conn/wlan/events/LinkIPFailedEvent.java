package com.sollevel.conn.wlan.events;

import com.sollevel.conn.wlan.WifiNetwork;

/**
 * Wi-Fi link event "LinkIPFailedEvent", posted by WifiConnectionManager for the given network.
 */
public class LinkIPFailedEvent extends WifiLinkEvent
{

    public LinkIPFailedEvent(WifiNetwork wifi)
    {
        super("LinkIPFailedEvent", wifi);
    }
}
