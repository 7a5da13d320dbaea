package com.sollevel.conn.wlan.payload;

import com.sollevel.conn.wlan.WifiNetwork;
import com.sollevel.statemachine.StateMachineData;

/**
 * Payload of every Wi-Fi link event: the network the link event is about.
 */
public class WifiLinkPayload extends StateMachineData
{
    private WifiNetwork wifiNetwork;

    public WifiLinkPayload(WifiNetwork wifiNetwork)
    {
        this.wifiNetwork = wifiNetwork;
    }

    public WifiNetwork getWifiNetwork()
    {
        return wifiNetwork;
    }

    public void setWifiNetwork(WifiNetwork wifiNetwork)
    {
        this.wifiNetwork = wifiNetwork;
    }
}
