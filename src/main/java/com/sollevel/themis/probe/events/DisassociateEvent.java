/*
 * Event that ends a probe; the shorter constructor sends an empty session id. The payload carries
 * the network, the auth method, the session id and whether the probe succeeded. Other classes post
 * it once login handling is finished.
 */
package com.sollevel.themis.probe.events;

import com.sollevel.activation.AuthMethod;
import com.sollevel.conn.wlan.WifiNetwork;
import com.sollevel.statemachine.StateMachineEvent;
import com.sollevel.themis.probe.payload.DisassociatePayload;

public class DisassociateEvent extends StateMachineEvent
{
 
    /**
     * Delegates with an empty session id, for callers that have none yet.
     */
    public DisassociateEvent(WifiNetwork network, AuthMethod authMethod, boolean probeSuccess)
    {
       this(network, authMethod, "", probeSuccess);
    }
    
    public DisassociateEvent(WifiNetwork network, AuthMethod authMethod, String sessionId, boolean probeSuccess)
    {
        super("themis.probe.DisassociateEvent");
        // The payload constructor takes the success flag before the session id, the reverse of
        // this constructor's order.
        payload = new DisassociatePayload(network, authMethod, probeSuccess, sessionId);
    }
}
