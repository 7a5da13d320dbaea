/*
 * Defines a "TestAmIOnReqEvt" event that starts a connectivity check, optionally carrying the
 * error code that decides which result code the check reports.
 */
package com.sollevel.auth.fhis.events;

import com.sollevel.auth.fhis.payload.TestAmIOnPayload;
import com.sollevel.statemachine.StateMachineEvent;

public class TestAmIOnReqEvt extends StateMachineEvent {

	public TestAmIOnReqEvt() {
		super("TestAmIOnReqEvt");
		this.payload = new TestAmIOnPayload();
	}

	public TestAmIOnReqEvt(int errorCode) {
		super("TestAmIOnReqEvt");
		this.payload = new TestAmIOnPayload(errorCode);
	}
}
