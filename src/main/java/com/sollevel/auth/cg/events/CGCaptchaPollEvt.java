package com.sollevel.auth.cg.events;

import com.sollevel.auth.cg.model.PreLoginConfig;
import com.sollevel.auth.gis.events.CaptchaPollEvt;
import com.sollevel.auth.gis.message.PreLoginMessage;

public class CGCaptchaPollEvt extends CaptchaPollEvt
{
    public CGCaptchaPollEvt(PreLoginMessage preLoginMessage) {
        // The superclass gets only a fixed name, so all message data comes through the payload.
        super("CGCaptchaPollEvt");

        //replace the inherited payload with the CG one built from the
        //pre-login message
        payload = new PreLoginConfig(preLoginMessage);
    }
}
