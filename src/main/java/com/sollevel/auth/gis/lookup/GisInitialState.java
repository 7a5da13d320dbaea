package com.sollevel.auth.gis.lookup;

import com.sollevel.statemachine.StateMachine;

/**
 * InitialState state of the GIS authenticators; the transitions and the authenticator's event handlers do the work.
 */
public class GisInitialState extends GisBaseState
{
    public GisInitialState(StateMachine owner)
    {
        super("GisInitialState: ", owner);
    }
}
