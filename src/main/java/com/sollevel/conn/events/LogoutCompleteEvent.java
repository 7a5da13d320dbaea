/*
 * Signals that logout has finished, carrying only the connection source and the network in a
 * ConnectionResult2 payload.
 */
package com.sollevel.conn.events;

import com.sollevel.activation.ConnectionSource;
import com.sollevel.conn.result.ConnectionResult2;
import com.sollevel.conn.wlan.WifiNetwork;

public class LogoutCompleteEvent extends ConnectivityEvent {

	public LogoutCompleteEvent(ConnectionSource source, WifiNetwork wifi) {
		super("LogoutCompleteEvent");
		payload = new ConnectionResult2(source, wifi);
	}
}
