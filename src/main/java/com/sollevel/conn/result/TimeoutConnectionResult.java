package com.sollevel.conn.result;

import com.sollevel.activation.ConnectionSource;
import com.sollevel.conn.wlan.WifiNetwork;

/**
 * Payload of a failed internet check: whether it failed by a timeout.
 */
public class TimeoutConnectionResult extends ConnectionResult2
{
    private boolean timeout;

    public TimeoutConnectionResult(boolean isTimeout, ConnectionSource source, WifiNetwork network)
    {
        super(source, network);
        this.timeout = isTimeout;
    }

    public boolean isTimeout()
    {
        return timeout;
    }

    public void setIsTimeout(boolean isTimeout)
    {
        this.timeout = isTimeout;
    }
}
