package com.sollevel.auth.gis.events;

import com.sollevel.statemachine.StateMachineEvent;

/**
 * The captcha was solved; subclasses name themselves and set their own payload.
 */
public class CaptchaSuccessEvt extends StateMachineEvent
{
    public CaptchaSuccessEvt()
    {
        this("CaptchaSuccessEvt");
    }

    public CaptchaSuccessEvt(String name)
    {
        super(name);
    }
}
