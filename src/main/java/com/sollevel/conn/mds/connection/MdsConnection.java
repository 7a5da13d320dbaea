package com.sollevel.conn.mds.connection;

import com.sollevel.activation.ConnectionSource;
import com.sollevel.conn.mds.MdsNetworkInfo;
import com.sollevel.conn.result.ConnectionResult2;

/**
 * Payload of the MDS connected/disconnected events: the mobile network and the connection mode.
 */
public class MdsConnection extends ConnectionResult2
{
    public MdsConnection(ConnectionSource source, MdsNetworkInfo mdsNetworkInfo)
    {
        super(source, mdsNetworkInfo);
    }
}
