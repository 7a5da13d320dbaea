package com.sollevel.conn.events;

import com.sollevel.activation.ConnectionSource;
import com.sollevel.conn.mds.MdsNetworkInfo;
import com.sollevel.conn.mds.connection.MdsConnection;

/**
 * Event notification informing MdsConnectionMgr that the cellular connection
 * can be terminated
 */
public class MdsDisconnectedEvent extends ConnectivityEvent {
	/**
	 * The payload type matches MdsConnectedEvent's, so only the event name marks this as a
	 * disconnect.
	 */
	public MdsDisconnectedEvent(ConnectionSource connSource, MdsNetworkInfo mdsNetworkInfo)
	{
		super("MdsDisconnectedEvent");
		payload = new MdsConnection(connSource, mdsNetworkInfo);

	}
}
