/*
 * Reports a Wi-Fi connection by packing the status, the source, the auth method, the network, the
 * error detail and an untyped extra value into a ConnectionStatusEvent payload.
 */
package com.sollevel.conn.events;

import com.sollevel.activation.AuthMethod;
import com.sollevel.activation.ConnectionSource;
import com.sollevel.activation.ErrorDetail;
import com.sollevel.conn.result.ConnectionStatusEvent;
import com.sollevel.conn.wlan.WifiNetwork;

public class WifiConnectedEvent extends ConnectivityEvent {
	
	/**
	 * The extra argument is passed through as a plain Object, so its type is not checked here.
	 */
	public WifiConnectedEvent(int status, ConnectionSource connSrc, AuthMethod authMethod, WifiNetwork wifiNetwork, 
                              ErrorDetail error, Object extra) {
	    super("WifiConnectedEvent");
        payload = new ConnectionStatusEvent(status, connSrc, authMethod, wifiNetwork, error, extra);
	}
}
