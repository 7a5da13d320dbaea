package com.sollevel.auth.fhis.events;

import com.sollevel.statemachine.StateMachineEvent;

/**
 * The http action of the matched footprint failed; carries the FHIS error code.
 */
public class AuthenticationFailedEvt extends StateMachineEvent {

	private final int errorCode;

	public AuthenticationFailedEvt(int errorCode) {
		super("AuthenticationFailedEvt");
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
