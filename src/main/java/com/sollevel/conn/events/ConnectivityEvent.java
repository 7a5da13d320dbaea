package com.sollevel.conn.events;

import com.sollevel.statemachine.StateMachineEvent;

/**
 * Base of the connection state machine's events. Each event names itself and sets its payload
 * (a conn.result object) in its constructor.
 */
public abstract class ConnectivityEvent extends StateMachineEvent
{
    public ConnectivityEvent(String name)
    {
        super(name);
    }
}
