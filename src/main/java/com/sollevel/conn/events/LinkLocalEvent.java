package com.sollevel.conn.events;

import com.sollevel.activation.ConnectionSource;
import com.sollevel.conn.result.ConnectionResult2;
import com.sollevel.conn.wlan.WifiNetwork;

/**
 * Event to signal that the link came up with a link-local address only (no DHCP answer).
 */
public class LinkLocalEvent extends ConnectivityEvent {

	public LinkLocalEvent(ConnectionSource connSrc, WifiNetwork wifiNetwork) {
		super("LinkLocalEvent");
		payload = new ConnectionResult2(connSrc, wifiNetwork);
	}
}
