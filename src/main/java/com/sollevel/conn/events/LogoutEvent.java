/*
 * Asks for logout by packing the auth method to log out of, the connection source and the network
 * into an AuthMethodResult payload.
 */
package com.sollevel.conn.events;

import com.sollevel.activation.AuthMethod;
import com.sollevel.activation.ConnectionSource;
import com.sollevel.conn.result.AuthMethodResult;
import com.sollevel.conn.wlan.WifiNetwork;

	/**
	 * Represents the notification to start logging out
	 */
	public class LogoutEvent extends ConnectivityEvent {
		
		public LogoutEvent(AuthMethod inputAuthMethod, ConnectionSource connSource, WifiNetwork wifi) {
			super("LogoutEvent");
			payload = new AuthMethodResult(inputAuthMethod, connSource, wifi);
		}

	}
