/*
 * Reports a successful login with the same InflightLoginResult payload that LoginFailedEvent
 * builds, from the same six arguments in the same order.
 */
package com.sollevel.conn.events;

import com.sollevel.activation.AuthMethod;
import com.sollevel.activation.ConnectionSource;
import com.sollevel.conn.result.InflightLoginResult;
import com.sollevel.conn.wlan.WifiNetwork;

import java.util.List;

/**
 * Represents the event sent from the WISPR state machine signaling authentication
 *  successful
 */
public class LoginSuccessEvent extends ConnectivityEvent {

	/**
	 * The status, error list and translation flag are passed through unchanged. Whoever sends this
	 * event decides whether a status counts as success; this class does not.
	 */
	public LoginSuccessEvent(int status, AuthMethod authMethod,
			ConnectionSource connectionSource, WifiNetwork wifiNetwork,
			List<Integer> fErrList, boolean translateReplyMessage) {
		super("LoginSuccessEvent");
		payload = new InflightLoginResult(status, authMethod, connectionSource,
				wifiNetwork, fErrList, translateReplyMessage);
	}

}
