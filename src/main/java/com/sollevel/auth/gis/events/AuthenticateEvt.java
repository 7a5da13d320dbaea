/*
 * State-machine event named "AuthenticateEvt" whose inherited payload is an AuthenticateRequest
 * built from the login and abort URLs, the SMS token input, the captcha form fields and the digest
 * flag.
 */
package com.sollevel.auth.gis.events;

import com.sollevel.auth.gis.model.AuthenticateRequest;
import com.sollevel.statemachine.StateMachineEvent;

public class AuthenticateEvt extends StateMachineEvent
{

    public AuthenticateEvt(String loginURL, String abortLoginURL, String smsTokenUserInput, String[] captchaFormFields, boolean sendSavedPasswordInDigestFormat)
    {
        super("AuthenticateEvt");
        payload = new AuthenticateRequest(loginURL, abortLoginURL, smsTokenUserInput, captchaFormFields, sendSavedPasswordInDigestFormat);
    }
}
