package com.sollevel.auth.cg.events;

import com.sollevel.auth.cg.model.CGCaptchaLaunchHelper;
import com.sollevel.auth.gis.events.CaptchaLaunchEvt;
import com.sollevel.auth.gis.message.PreLoginMessage;

/**
 * super receives only the pre-login URL; the rest of the message reaches the event through the CG
 * helper.
 */
public class CGCaptchaLaunchEvt extends CaptchaLaunchEvt
{
    public CGCaptchaLaunchEvt(PreLoginMessage preLoginMessage)
    {
        super(preLoginMessage.getPreLoginUrl());

        //replace the inherited payload with the CG one built from the same message
        payload = new CGCaptchaLaunchHelper(preLoginMessage);
    }
}
