package com.sollevel.auth;

/**
 * Base of the notifications an authenticator sends to the connection manager (inside an OMAuthenticatorEvent):
 * the result code of the login, logoff or captcha step.
 */
public class AuthNotification
{
    private final int responseCode;

    public AuthNotification(int responseCode)
    {
        this.responseCode = responseCode;
    }

    public int getResponseCode()
    {
        return responseCode;
    }

    @Override
    public String toString()
    {
        return getClass().getSimpleName() + "[" + responseCode + "]";
    }
}
