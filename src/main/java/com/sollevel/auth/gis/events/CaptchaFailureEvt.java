package com.sollevel.auth.gis.events;

import com.sollevel.statemachine.StateMachineEvent;

/**
 * Captcha polling ended without success; carries the error code reported to the connection manager.
 */
public class CaptchaFailureEvt extends StateMachineEvent
{
    private final int errorCode;

    public CaptchaFailureEvt(int err)
    {
        super("CaptchaFailureEvt");
        errorCode = err;
    }

    public int getErrorCode()
    {
        return errorCode;
    }
}
