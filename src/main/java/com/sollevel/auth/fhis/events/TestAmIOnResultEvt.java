package com.sollevel.auth.fhis.events;

import com.sollevel.statemachine.StateMachineEvent;

/**
 * Result of the connectivity test that ends an FHIS login (22000, 22100, 22200, 22300 on success).
 */
public class TestAmIOnResultEvt extends StateMachineEvent {

	private final int errorCode;

	public TestAmIOnResultEvt(int errorCode) {
		super("TestAmIOnResultEvt");
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
