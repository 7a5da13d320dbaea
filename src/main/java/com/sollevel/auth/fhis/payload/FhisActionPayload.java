package com.sollevel.auth.fhis.payload;

import com.sollevel.auth.fhis.db.FhisRecord;
import com.sollevel.statemachine.StateMachineData;

/**
 * This is the payload that will be posted to States in FHIS state machine
 *
 */
public class FhisActionPayload extends StateMachineData
{
	private final String actionId;
	private final FhisRecord fhisData;	

	/**
	 * Carries the action id to look up inside the FHIS record; AuthenticateState reads both when
	 * it is entered.
	 */
	public FhisActionPayload (String actionId, FhisRecord fhisData)
	{
		this.actionId = actionId;
		this.fhisData = fhisData;
	}

	public String getActionId ()
	{
		return this.actionId;
	}
	
	public FhisRecord getFhisData ()
	{
		return this.fhisData;
	}
	
}
