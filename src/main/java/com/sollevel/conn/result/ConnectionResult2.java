package com.sollevel.conn.result;

import com.sollevel.activation.ConnectionSource;
import com.sollevel.conn.ConnectionRecord;
import com.sollevel.conn.payload.NetworkPayload;
import com.sollevel.statemachine.StateMachineData;

/**
 * Base payload of the connection events: the network the event is about and the mode of the
 * connection (user, auto, OS, ...).
 */
public class ConnectionResult2 extends StateMachineData implements NetworkPayload
{
    private final ConnectionSource connectionMode;
    private final ConnectionRecord network;

    public ConnectionResult2(ConnectionSource source, ConnectionRecord cr)
    {
        this.connectionMode = source;
        this.network = cr;
    }

    @Override
    public ConnectionSource getConnectionMode()
    {
        return connectionMode;
    }

    @Override
    public ConnectionRecord getNetwork()
    {
        return network;
    }
}
