package com.sollevel.auth.prp;

import com.sollevel.auth.AuthNotification;

/**
 * Result of a partner-portal (PRP) login or logoff.
 */
public class PRPAuthNotification extends AuthNotification
{
    public PRPAuthNotification(int responseCode)
    {
        super(responseCode);
    }
}
