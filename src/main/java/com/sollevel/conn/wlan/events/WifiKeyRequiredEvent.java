package com.sollevel.conn.wlan.events;

import com.sollevel.conn.wlan.WifiNetwork;

/**
 * Wi-Fi link event "WifiKeyRequiredEvent", posted by WifiConnectionManager for the given network.
 */
public class WifiKeyRequiredEvent extends WifiLinkEvent
{

    public WifiKeyRequiredEvent(WifiNetwork wifi)
    {
        super("WifiKeyRequiredEvent", wifi);
    }
}
