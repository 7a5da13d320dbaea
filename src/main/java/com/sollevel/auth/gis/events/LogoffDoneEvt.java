package com.sollevel.auth.gis.events;

import com.sollevel.statemachine.StateMachineEvent;

/**
 * Posted by the logoff state once the logoff request has been handled, whatever its outcome.
 */
public class LogoffDoneEvt extends StateMachineEvent
{
    public LogoffDoneEvt()
    {
        super("LogoffDoneEvt");
    }
}
