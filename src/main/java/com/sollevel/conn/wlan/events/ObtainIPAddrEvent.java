package com.sollevel.conn.wlan.events;

import com.sollevel.conn.wlan.WifiNetwork;

/**
 * Wi-Fi link event "ObtainIPAddrEvent", posted by WifiConnectionManager for the given network.
 */
public class ObtainIPAddrEvent extends WifiLinkEvent
{

    public ObtainIPAddrEvent(WifiNetwork wifi)
    {
        super("ObtainIPAddrEvent", wifi);
    }
}
