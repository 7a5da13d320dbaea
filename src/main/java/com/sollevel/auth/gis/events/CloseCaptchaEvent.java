/*
 * State-machine event named "CloseCaptchaEvent" that carries a CaptchaState value, fixed in a
 * final field at construction.
 */
package com.sollevel.auth.gis.events;

import com.sollevel.auth.CaptchaNotification.CaptchaState;
import com.sollevel.statemachine.StateMachineEvent;

public class CloseCaptchaEvent extends StateMachineEvent
{
    private final CaptchaState captchaState;

    public CloseCaptchaEvent(CaptchaState state)
    {
        super("CloseCaptchaEvent");
        captchaState = state;
    }

    public CaptchaState getCaptchaState() { return captchaState; }
}
