package com.sollevel.auth.fhis2;

import com.sollevel.auth.AuthNotification;

/**
 * Result of a WebView script (FHIS2) login or logoff.
 */
public class FHIS2AuthNotification extends AuthNotification
{
    public FHIS2AuthNotification(int responseCode)
    {
        super(responseCode);
    }
}
