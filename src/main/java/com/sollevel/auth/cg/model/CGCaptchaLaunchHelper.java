package com.sollevel.auth.cg.model;

import com.sollevel.auth.gis.message.PreLoginMessage;
import com.sollevel.auth.gis.model.CaptchaLaunchRequest;

/**
 * Captcha launch payload of the CG flow: the pre-login page to show, with the whole pre-login message kept for
 * the polling that follows.
 */
public class CGCaptchaLaunchHelper extends CaptchaLaunchRequest
{
    private final PreLoginMessage cgMessage;

    public CGCaptchaLaunchHelper(PreLoginMessage message)
    {
        super(message.getPreLoginUrl());
        cgMessage = message;
    }

    public PreLoginMessage getCGMessage()
    {
        return cgMessage;
    }
}
