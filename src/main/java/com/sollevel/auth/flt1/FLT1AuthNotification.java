package com.sollevel.auth.flt1;

import com.sollevel.auth.AuthNotification;

/**
 * Result of an in-flight device activation (FLT1): 26000 the device was already active, 26050 it has been
 * activated; other 260xx codes are failures.
 */
public class FLT1AuthNotification extends AuthNotification
{
    public FLT1AuthNotification(int responseCode)
    {
        super(responseCode);
    }
}
