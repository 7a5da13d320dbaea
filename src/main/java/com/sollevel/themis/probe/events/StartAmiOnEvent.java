/*
 * State machine event named "StartAmiOnEvent" that carries a ProbePayload holding the network to
 * probe and the auth method to use.
 */
package com.sollevel.themis.probe.events;

import com.sollevel.activation.AuthMethod;
import com.sollevel.conn.wlan.WifiNetwork;
import com.sollevel.statemachine.StateMachineEvent;
import com.sollevel.themis.probe.payload.ProbePayload;

public class StartAmiOnEvent extends StateMachineEvent
{
    public StartAmiOnEvent(WifiNetwork network, AuthMethod authMethod)
    {
        super("StartAmiOnEvent");
        payload = new ProbePayload(network, authMethod);
    }
}
