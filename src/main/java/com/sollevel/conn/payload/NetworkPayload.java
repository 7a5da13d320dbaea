package com.sollevel.conn.payload;

import com.sollevel.activation.ConnectionSource;
import com.sollevel.conn.ConnectionRecord;

/**
 * What ConnectionManager reads from any connection event's payload: the network and the
 * connection mode. Implemented by conn.result.ConnectionResult2 and its subclasses.
 */
public interface NetworkPayload
{
    ConnectionRecord getNetwork();

    ConnectionSource getConnectionMode();
}
