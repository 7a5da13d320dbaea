package com.sollevel.auth.gis.lookup;

import com.sollevel.statemachine.StateMachine;

/**
 * FinalState state of the GIS authenticators; the transitions and the authenticator's event handlers do the work.
 */
public class GisFinalState extends GisBaseState
{
    public GisFinalState(StateMachine owner)
    {
        super("GisFinalState: ", owner);
    }
}
