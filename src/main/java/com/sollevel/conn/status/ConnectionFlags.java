package com.sollevel.conn.status;

/**
 * Extra of a connection status: whether the connection had internet before and lost it.
 */
public class ConnectionFlags
{
    private boolean internetConnectivityLost = false;

    public boolean isInternetConnectivityLost()
    {
        return internetConnectivityLost;
    }

    public void setInternetConnectivityLost(boolean internetConnectivityLost)
    {
        this.internetConnectivityLost = internetConnectivityLost;
    }
}
