/*
 * State-machine event named "AuthFailureEvt" that carries the integer error code of a failed
 * authentication and a flag that stays false unless the setter changes it.
 */
package com.sollevel.auth.gis.events;

import com.sollevel.statemachine.StateMachineEvent;

public class AuthFailureEvt extends StateMachineEvent
{
    private int errorCode = 0;
    private boolean performPostAuthAmIOn = false;
    public AuthFailureEvt(int err)
    {
        super("AuthFailureEvt");
        errorCode = err;
    }

    public int getErrorCode()
    {
        return errorCode;
    }

    public boolean isPerformPostAuthAmIOn() {
		return performPostAuthAmIOn;
	}

	public void setPerformPostAuthAmIOn(boolean performPostAuthAmIOn) {
		this.performPostAuthAmIOn = performPostAuthAmIOn;
	}

}
