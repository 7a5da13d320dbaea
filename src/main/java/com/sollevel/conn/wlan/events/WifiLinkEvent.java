/*
 * Base for Wi-Fi link state-machine events: forwards the name to StateMachineEvent and stores the
 * network, wrapped in a WifiLinkPayload, as payload.
 */
package com.sollevel.conn.wlan.events;

import com.sollevel.conn.wlan.WifiNetwork;
import com.sollevel.conn.wlan.payload.WifiLinkPayload;
import com.sollevel.statemachine.StateMachineEvent;

public abstract class WifiLinkEvent extends StateMachineEvent
{

    /**
     * Constructor
     *
     * @param s
     */
    public WifiLinkEvent(String s, WifiNetwork wifi)
    {
        super(s);
        payload = new WifiLinkPayload(wifi);
    }

}
