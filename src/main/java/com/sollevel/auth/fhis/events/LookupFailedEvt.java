package com.sollevel.auth.fhis.events;

import com.sollevel.statemachine.StateMachineEvent;

/**
 * The lookup of the portal page failed; carries the FHIS error code.
 */
public class LookupFailedEvt extends StateMachineEvent {

	private final int errorCode;

	public LookupFailedEvt(int errorCode) {
		super("LookupFailedEvt");
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
