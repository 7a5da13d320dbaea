package com.sollevel.conn.events;

import com.sollevel.activation.ConnectionSource;
import com.sollevel.conn.result.NetworkDisableResult;
import com.sollevel.conn.wlan.WifiNetwork;

/**
 * Event sent by the app manager to the connection controller notifying of
 *  a user request to disconnect
 *  See ConnectRequestEvent
 */
public class DisconnectRequestEvent extends ConnectivityEvent {

	/**
	 * The disable flag is not set here; call setDisableNetwork afterwards to set it.
	 */
	public DisconnectRequestEvent(ConnectionSource connSrc, WifiNetwork wifiNetwork) {
		super("DisconnectRequestEvent");
		payload = new NetworkDisableResult(connSrc, wifiNetwork);
	}

	/**
	 * The cast fails with ClassCastException if payload is no longer a NetworkDisableResult.
	 */
	public void setDisableNetwork(boolean disableCurrentOpenNetwork)
	{
		((NetworkDisableResult)payload).setDisableNetwork(disableCurrentOpenNetwork);
	}
}
