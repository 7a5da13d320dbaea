/*
 * Adds no behaviour to FhisBaseState; it only passes the name "ExitState" and its owner.
 */
package com.sollevel.auth.fhis.states;

import com.sollevel.statemachine.StateMachine;

public class ExitState extends FhisBaseState
{

	public ExitState(StateMachine owner)
	{
		super("ExitState", owner);
	}

}
