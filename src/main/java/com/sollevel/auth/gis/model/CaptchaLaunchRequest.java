package com.sollevel.auth.gis.model;

import com.sollevel.statemachine.StateMachineData;

/**
 * Payload of a captcha launch: the captcha page the user has to solve.
 */
public class CaptchaLaunchRequest extends StateMachineData
{
    private final String captchaURL;

    public CaptchaLaunchRequest(String captchaURL)
    {
        this.captchaURL = captchaURL;
    }

    public String getCaptchaURL()
    {
        return captchaURL;
    }
}
