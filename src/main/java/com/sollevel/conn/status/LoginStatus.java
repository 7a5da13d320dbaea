package com.sollevel.conn.status;

import java.util.List;

/**
 * Extra of a failed login: whether the credentials were rejected, whether they were
 * auto-assigned, the error codes of the records tried before, and whether this failure is the
 * final one for the network (no further retry).
 */
public class LoginStatus
{
    private final boolean invalidCredentials;
    private final boolean autoAssignedCredentials;
    private final List<Integer> failoverErrorList;
    private boolean finalState = false;

    public LoginStatus(boolean invalidCredentials, boolean autoAssignedCredentials, List<Integer> failoverErrorList)
    {
        this.invalidCredentials = invalidCredentials;
        this.autoAssignedCredentials = autoAssignedCredentials;
        this.failoverErrorList = failoverErrorList;
    }

    public boolean isInvalidCredentials()
    {
        return invalidCredentials;
    }

    public boolean isAutoAssignedCredentials()
    {
        return autoAssignedCredentials;
    }

    public List<Integer> getFailoverErrorList()
    {
        return failoverErrorList;
    }

    public boolean isFinalState()
    {
        return finalState;
    }

    public void setFinalState(boolean finalState)
    {
        this.finalState = finalState;
    }
}
