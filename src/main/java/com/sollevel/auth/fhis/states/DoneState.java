/*
 * Adds no behaviour to FhisBaseState; it only passes the name "DoneState" and its owner.
 */
package com.sollevel.auth.fhis.states;

import com.sollevel.statemachine.StateMachine;

public class DoneState extends FhisBaseState
{

	public DoneState(StateMachine owner)
	{
		super("DoneState", owner);
	}
	
}
