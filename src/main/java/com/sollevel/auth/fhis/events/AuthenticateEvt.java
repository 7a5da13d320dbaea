/*
 * Defines an "AuthenticateEvt" event whose payload carries an action identifier together with the
 * record describing the next page.
 */
package com.sollevel.auth.fhis.events;

import com.sollevel.auth.fhis.db.FhisRecord;
import com.sollevel.auth.fhis.payload.FhisActionPayload;
import com.sollevel.statemachine.StateMachineEvent;

public class AuthenticateEvt extends StateMachineEvent {

	public AuthenticateEvt(String actionId, FhisRecord nextPageInstruction) {
		super("AuthenticateEvt");
		payload = new FhisActionPayload(actionId, nextPageInstruction);
	}
}
