package com.sollevel.conn.wlan.events;

import com.sollevel.conn.wlan.WifiNetwork;

/**
 * Wi-Fi link event "WifiKeyInvalidEvent", posted by WifiConnectionManager for the given network.
 */
public class WifiKeyInvalidEvent extends WifiLinkEvent
{

    public WifiKeyInvalidEvent(WifiNetwork wifi)
    {
        super("WifiKeyInvalidEvent", wifi);
    }
}
