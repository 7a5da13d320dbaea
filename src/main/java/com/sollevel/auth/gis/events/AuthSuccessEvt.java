/*
 * State-machine event named "AuthSuccessEvt" holding a logoff URL, an integer response code and a
 * redirection URL, all taken from the constructor and never changed afterwards, since there are no
 * setters.
 */
package com.sollevel.auth.gis.events;

import com.sollevel.statemachine.StateMachineEvent;

public class AuthSuccessEvt extends StateMachineEvent
{
    private String logoffURL = "";
    private int responseCode = 0;
    private String redirectionURL = "";

    public AuthSuccessEvt(String strlogoffURL, int rc, String ru)
    {
        super("AuthSuccessEvt");
        logoffURL = strlogoffURL;
        responseCode = rc;
        redirectionURL = ru;
    }

    public String getLogoffURL()
    {
        return logoffURL;
    }

    public String getRedirectionURL()
    {
        return redirectionURL;
    }

    public int getResponseCode()
    {
        return responseCode;
    }
}
