/*
 * Reports a failed login under the name LoginFailedEvent. It packs the status, the auth method,
 * the source, the network, the integer error list and the reply-message translation flag into an
 * InflightLoginResult.
 */
package com.sollevel.conn.events;

import com.sollevel.activation.AuthMethod;
import com.sollevel.activation.ConnectionSource;
import com.sollevel.conn.result.InflightLoginResult;
import com.sollevel.conn.wlan.WifiNetwork;

import java.util.List;

/**
 * Represents the event sent from the WISPR state machine signaling authentication
 *  failed
 */
public class LoginFailedEvent extends ConnectivityEvent {

	/**
	 * The payload has the same shape as LoginSuccessEvent's, so only the event type or its name
	 * tells the two apart.
	 */
	public LoginFailedEvent(int status, AuthMethod authMethod,
			ConnectionSource connectionSource, WifiNetwork wifiNetwork,
			List<Integer> fErrList, boolean translateReplyMessage) {
		super("LoginFailedEvent");
		payload = new InflightLoginResult(status, authMethod, connectionSource,
				wifiNetwork,fErrList, translateReplyMessage);
	}

}
