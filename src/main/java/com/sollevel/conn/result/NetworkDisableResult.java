package com.sollevel.conn.result;

import com.sollevel.activation.ConnectionSource;
import com.sollevel.conn.ConnectionRecord;

/**
 * Payload of the disconnect events: whether the network's configuration is to be disabled as
 * well.
 */
public class NetworkDisableResult extends ConnectionResult2
{
    private boolean disableNetwork = false;

    public NetworkDisableResult(ConnectionSource source, ConnectionRecord cr)
    {
        super(source, cr);
    }

    public void setDisableNetwork(boolean disableNetwork)
    {
        this.disableNetwork = disableNetwork;
    }

    public boolean disablenetwork()
    {
        return disableNetwork;
    }
}
