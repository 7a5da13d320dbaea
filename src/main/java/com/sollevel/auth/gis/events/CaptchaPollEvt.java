package com.sollevel.auth.gis.events;

import com.sollevel.statemachine.StateMachineEvent;

/**
 * Starts captcha polling; subclasses set the poll payload (an AuthPollInfo).
 */
public class CaptchaPollEvt extends StateMachineEvent
{
    public CaptchaPollEvt(String name)
    {
        super(name);
    }
}
