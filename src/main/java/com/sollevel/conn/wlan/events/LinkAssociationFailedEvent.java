package com.sollevel.conn.wlan.events;

import com.sollevel.conn.wlan.WifiNetwork;

/**
 * Wi-Fi link event "LinkAssociationFailedEvent", posted by WifiConnectionManager for the given network.
 */
public class LinkAssociationFailedEvent extends WifiLinkEvent
{

    public LinkAssociationFailedEvent(WifiNetwork wifi)
    {
        super("LinkAssociationFailedEvent", wifi);
    }
}
