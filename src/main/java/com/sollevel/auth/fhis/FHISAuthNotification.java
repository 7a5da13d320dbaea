package com.sollevel.auth.fhis;

import com.sollevel.auth.AuthNotification;

/**
 * Result of a footprint (FHIS) hotspot login or logoff.
 */
public class FHISAuthNotification extends AuthNotification
{
    public FHISAuthNotification(int responseCode)
    {
        super(responseCode);
    }
}
