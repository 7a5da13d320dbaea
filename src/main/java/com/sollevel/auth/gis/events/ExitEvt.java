package com.sollevel.auth.gis.events;

import com.sollevel.statemachine.StateMachineEvent;

/**
 * Moves the authenticator from its exit state to its final state.
 */
public class ExitEvt extends StateMachineEvent
{
    public ExitEvt()
    {
        super("ExitEvt");
    }
}
