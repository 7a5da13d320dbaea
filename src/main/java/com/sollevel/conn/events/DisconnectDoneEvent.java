package com.sollevel.conn.events;

import com.sollevel.activation.ConnectionSource;
import com.sollevel.conn.ConnectionRecord;
import com.sollevel.conn.result.NetworkDisableResult;

/**
 * Event sent by the MWI when disconnection is complete
 */
public class DisconnectDoneEvent extends ConnectivityEvent {

	/**
	 * The payload is built from a ConnectionRecord, not a WifiNetwork as in the other disconnect
	 * events.
	 */
	public DisconnectDoneEvent(ConnectionSource connSrc, ConnectionRecord connRec) {
		super("DisconnectDoneEvent");
		this.payload = new NetworkDisableResult(connSrc, connRec);
	}
}
