/*
 * Signals an OS-level disconnect with a NetworkDisableResult payload, the same payload type that
 * CancelConnectionEvent uses.
 */
package com.sollevel.conn.events;

import com.sollevel.activation.ConnectionSource;
import com.sollevel.conn.result.NetworkDisableResult;
import com.sollevel.conn.wlan.WifiNetwork;

/**
 * Event signalling that the OS has disconnected
 */
public class WifiDisconnectedEvent extends ConnectivityEvent {

	/**
	 * The parameters arrive network first and are swapped into source-first order for
	 * NetworkDisableResult.
	 */
	public WifiDisconnectedEvent(WifiNetwork wifiNetwork, ConnectionSource connSrc) {
		super("WifiDisconnectedEvent");
		this.payload = new NetworkDisableResult(connSrc, wifiNetwork);
	}
}
