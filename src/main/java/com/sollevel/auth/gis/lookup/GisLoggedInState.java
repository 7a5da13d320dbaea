package com.sollevel.auth.gis.lookup;

import com.sollevel.statemachine.StateMachine;

/**
 * LoggedInState state of the GIS authenticators; the transitions and the authenticator's event handlers do the work.
 */
public class GisLoggedInState extends GisBaseState
{
    public GisLoggedInState(StateMachine owner)
    {
        super("GisLoggedInState: ", owner);
    }
}
