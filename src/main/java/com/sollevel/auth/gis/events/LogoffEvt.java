/*
 * State-machine event named "LogoffEvt" whose payload is a LogoffPayload built from the logoff URL
 * and the captcha form fields.
 */
package com.sollevel.auth.gis.events;

import com.sollevel.auth.gis.model.LogoffPayload;
import com.sollevel.statemachine.StateMachineEvent;

public class LogoffEvt extends StateMachineEvent
{
    public LogoffEvt(String logoffURL, String[] captchaFormFields)
    {
        super("LogoffEvt");
        payload = new LogoffPayload(logoffURL, captchaFormFields);
    }
}
