package com.sollevel.conn.events;

import com.sollevel.activation.ConnectionSource;
import com.sollevel.conn.mds.MdsNetworkInfo;
import com.sollevel.conn.mds.connection.MdsConnection;

/**
 * Event that informs MdsConnectionMgr that an cellular connection was made.
 */
public class MdsConnectedEvent extends ConnectivityEvent {
	/**
	 * Builds the same MdsConnection payload as MdsDisconnectedEvent, so handlers must rely on the
	 * event name.
	 */
	public MdsConnectedEvent(ConnectionSource connSource, MdsNetworkInfo mdsNetworkInfo)
	{
		super("MdsConnectedEvent");
		payload = new MdsConnection(connSource, mdsNetworkInfo);
	}
}
