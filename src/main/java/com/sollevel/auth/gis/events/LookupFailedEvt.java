/*
 * State-machine event named "LookupFailedEvt" that carries a final integer error code for a failed
 * lookup.
 */
package com.sollevel.auth.gis.events;

import com.sollevel.statemachine.StateMachineEvent;

public class LookupFailedEvt extends StateMachineEvent
{
    private final int errorCode;

    public LookupFailedEvt(int err)
    {
        super("LookupFailedEvt");
        errorCode = err;
    }

    public int getErrorCode()
	{
		return errorCode;
	}

}
