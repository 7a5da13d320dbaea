package com.sollevel.conn.events;

import com.sollevel.activation.AuthMethod;
import com.sollevel.activation.ConnectionSource;
import com.sollevel.activation.ErrorDetail;
import com.sollevel.conn.result.ConnectionStatusResult;
import com.sollevel.conn.wlan.WifiNetwork;

/**
 * Event to notify that the connection during the last  SNT check was
 * not good.
 */
public class QoECheckEvent extends ConnectivityEvent {

	/**
	 * status and error go to ConnectionStatusResult unchanged; this event does not interpret
	 * either.
	 */
	public QoECheckEvent(int status, ConnectionSource connSrc, AuthMethod authMethod, WifiNetwork wifiNetwork, ErrorDetail error) {
		super("QoECheckEvent");
		payload = new ConnectionStatusResult(status, connSrc, authMethod, wifiNetwork, error);
	}

}
