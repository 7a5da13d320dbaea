package com.sollevel.themis.probe.events;

import com.sollevel.statemachine.StateMachineEvent;

/**
 * Posted by DisassociateState when the probe is over; takes the machine back to idle.
 */
public class StopProbeEvent extends StateMachineEvent
{
    public StopProbeEvent()
    {
        super("themis.probe.StopProbeEvent");
    }
}
