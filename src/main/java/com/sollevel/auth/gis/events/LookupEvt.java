/*
 * State-machine event named "LookupEvt" whose payload is a LoginRequest built from the email, the
 * captcha form fields and the digest flag. The two constructors differ only in where the login
 * comes from: a fetched login page response or a refresh URL string.
 */
package com.sollevel.auth.gis.events;

import com.sollevel.auth.gis.model.LoginRequest;
import com.sollevel.http2.HttpResponse2;
import com.sollevel.statemachine.StateMachineEvent;

public class LookupEvt extends StateMachineEvent
{
    public LookupEvt(HttpResponse2 loginPage, String email, String[] captchaFormFields, boolean sendSavedPasswordInDigestFormat)
    {
        super("LookupEvt");
        payload = new LoginRequest(loginPage, email, captchaFormFields, sendSavedPasswordInDigestFormat);
    }

    public LookupEvt(String refreshUrl, String email, String[] captchaFormFields, boolean sendSavedPasswordInDigestFormat)
    {
        super("LookupEvt");
        payload = new LoginRequest(refreshUrl, email, captchaFormFields, sendSavedPasswordInDigestFormat);
    }

}
