package com.sollevel.auth.flt2;

import com.sollevel.auth.AuthNotification;

/**
 * Result of an in-flight portal (FLT2) login or logoff: 17050 with the portal's redirection URL on success;
 * on failure whether a connectivity check should still follow.
 */
public class FLT2AuthNotification extends AuthNotification
{
    private final String redirectionUrl;
    private final boolean performPostAuthAmIOn;

    public FLT2AuthNotification(int responseCode, String redirectionUrl, boolean performPostAuthAmIOn)
    {
        super(responseCode);
        this.redirectionUrl = redirectionUrl;
        this.performPostAuthAmIOn = performPostAuthAmIOn;
    }

    public String getRedirectionUrl()
    {
        return redirectionUrl;
    }

    public boolean performPostAuthAmIOn()
    {
        return performPostAuthAmIOn;
    }
}
