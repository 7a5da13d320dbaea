package com.sollevel.conn.events;

import com.sollevel.activation.ConnectionSource;
import com.sollevel.conn.result.NetworkDisableResult;
import com.sollevel.conn.wlan.WifiNetwork;

/**
 * Event signalling that the Wifi state is entering the disconnect stage
 */
public class WifiDisconnectingEvent extends ConnectivityEvent {

	/**
	 * Same payload type as WifiDisconnectedEvent; only the event name marks the disconnect as
	 * still in progress.
	 */
	public WifiDisconnectingEvent(ConnectionSource connSrc, WifiNetwork wifiNetwork) {
		super("WifiDisconnectingEvent");
		this.payload = new NetworkDisableResult(connSrc, wifiNetwork);
	}
}
