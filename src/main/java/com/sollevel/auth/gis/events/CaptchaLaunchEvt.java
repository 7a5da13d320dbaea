/*
 * State-machine event named "CaptchaLaunchEvt" that keeps the captcha URL in a
 * CaptchaLaunchRequest payload, and the getter casts that payload back to read it.
 */
package com.sollevel.auth.gis.events;

import com.sollevel.auth.gis.model.CaptchaLaunchRequest;
import com.sollevel.statemachine.StateMachineEvent;

/**
 * Captcha Launch Event.
 */
public class CaptchaLaunchEvt extends StateMachineEvent
{
    public CaptchaLaunchEvt(String captchaUrl)
    {
        super("CaptchaLaunchEvt");
        payload = new CaptchaLaunchRequest(captchaUrl);
    }

    public String getCaptchaURL()
    {
        return ((CaptchaLaunchRequest)payload).getCaptchaURL();
    }
}
