package com.sollevel.auth.gis.model;

import com.sollevel.statemachine.StateMachineData;

/**
 * Payload of the authenticate state: where to post the credentials (login URL from the gateway's lookup reply,
 * originating server = the AmIOn URL the lookup started from), the TLS protocols and whether a non-https login URL
 * may be used, plus the credentials the authenticator fills in when the event is handled.
 */
public class AuthenticateRequest extends StateMachineData
{
    private final String originatingServer;
    private final String loginURL;
    private final String abortLoginURL;
    private final String[] tlsProtocols;
    private final boolean allowedInSecureLogin;
    private String username;
    private String password;
    private boolean dynPassword;
    private boolean authRetry;

    public AuthenticateRequest(String originatingServer, String loginURL, String abortLoginURL, String[] tlsProtocols,
                               boolean allowedInSecureLogin)
    {
        this.originatingServer = originatingServer;
        this.loginURL = loginURL;
        this.abortLoginURL = abortLoginURL;
        this.tlsProtocols = tlsProtocols;
        this.allowedInSecureLogin = allowedInSecureLogin;
    }

    public String getOriginatingServer()
    {
        return originatingServer;
    }

    public String getLoginURL()
    {
        return loginURL;
    }

    public String getAbortLoginURL()
    {
        return abortLoginURL;
    }

    public String[] getTLSProtocols()
    {
        return tlsProtocols;
    }

    public boolean getAllowedInSecureLogin()
    {
        return allowedInSecureLogin;
    }

    /**
     * @param dynPassword true when the password is a dynamic password (it needs a valid dialer id)
     */
    public void setUserCreds(String username, String password, boolean dynPassword)
    {
        this.username = username;
        this.password = password;
        this.dynPassword = dynPassword;
    }

    public String getUsername()
    {
        return username;
    }

    public String getPassword()
    {
        return password;
    }

    public boolean hasDynPassword()
    {
        return dynPassword;
    }

    public void setAuthRetry(boolean authRetry)
    {
        this.authRetry = authRetry;
    }

    public boolean getAuthRetry()
    {
        return authRetry;
    }
}
