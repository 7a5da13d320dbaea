package com.sollevel.auth.fhis.states;

import com.sollevel.statemachine.StateMachine;

/**
 * This is the Idle state of the FHIS state machine.
 *
 */
public class IdleState extends FhisBaseState
{

	/**
	 * Named "IdleState"; adds no behaviour beyond FhisBaseState.
	 */
	public IdleState(StateMachine owner)
	{
		super("IdleState", owner);
	}
	
}
