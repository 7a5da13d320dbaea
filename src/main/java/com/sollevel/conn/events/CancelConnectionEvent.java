/*
 * Builds a CancelConnectionEvent whose payload is a NetworkDisableResult for the given source and
 * network.
 */
package com.sollevel.conn.events;

import com.sollevel.activation.ConnectionSource;
import com.sollevel.conn.result.NetworkDisableResult;
import com.sollevel.conn.wlan.WifiNetwork;

/**
 * Event signaling a cancellation of the connection
 */
public class CancelConnectionEvent extends ConnectivityEvent {

	public CancelConnectionEvent(ConnectionSource connSrc, WifiNetwork wifiNetwork) {
		super("CancelConnectionEvent");
		payload = new NetworkDisableResult(connSrc, wifiNetwork);
	}
	
	/**
	 * Sets the disable flag on the payload after construction. If the payload had been replaced by
	 * another type, the cast would throw ClassCastException.
	 */
	public void setDisableNetwork(boolean disableCurrentOpenNetwork)
	{
		((NetworkDisableResult)payload).setDisableNetwork(disableCurrentOpenNetwork);
	}
}
