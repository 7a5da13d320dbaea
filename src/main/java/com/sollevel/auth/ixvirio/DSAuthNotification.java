package com.sollevel.auth.ixvirio;

import com.sollevel.auth.AuthNotification;

/**
 * Result of a DS hotspot login or logoff; when the hotspot asks for its terms and conditions to be accepted, the
 * message to show comes with it.
 */
public class DSAuthNotification extends AuthNotification
{
    private final String tcMsg;

    public DSAuthNotification(int responseCode)
    {
        this(responseCode, null);
    }

    public DSAuthNotification(int responseCode, String tcMsg)
    {
        super(responseCode);
        this.tcMsg = tcMsg;
    }

    public String getTCMsg()
    {
        return tcMsg;
    }
}
