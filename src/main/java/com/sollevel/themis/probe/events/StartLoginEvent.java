/*
 * State machine event named "LoginEvent" that carries an AmIOnPayload with the probed network, the
 * auth method and both forms of the am-i-on result. LoggingInState casts its payload to this type.
 */
package com.sollevel.themis.probe.events;

import com.sollevel.activation.AuthMethod;
import com.sollevel.conn.result.AmIOnResponse;
import com.sollevel.conn.wlan.WifiNetwork;
import com.sollevel.http2.HttpResponse2;
import com.sollevel.statemachine.StateMachineEvent;
import com.sollevel.themis.probe.payload.AmIOnPayload;

public class StartLoginEvent extends StateMachineEvent
{

    public StartLoginEvent(WifiNetwork probingNetwork, AuthMethod authMethod, HttpResponse2 amIOnResponse, AmIOnResponse amIOnResult)
    {
        super("LoginEvent");
        payload = new AmIOnPayload(probingNetwork, authMethod, amIOnResponse, amIOnResult);
    }
}
