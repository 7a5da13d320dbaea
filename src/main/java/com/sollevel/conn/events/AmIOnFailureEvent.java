/*
 * Builds an event named AmIOnFailureEvent whose payload is a TimeoutConnectionResult holding the
 * timeout flag, the connection source and the network.
 */
package com.sollevel.conn.events;

import com.sollevel.activation.ConnectionSource;
import com.sollevel.conn.result.TimeoutConnectionResult;
import com.sollevel.conn.wlan.WifiNetwork;

public class AmIOnFailureEvent extends ConnectivityEvent{

	public AmIOnFailureEvent(boolean isTimeout, ConnectionSource connSrc, WifiNetwork wifiNetwork) {
		super("AmIOnFailureEvent");
		payload = new TimeoutConnectionResult(isTimeout, connSrc, wifiNetwork);
	}
	
	/**
	 * Overwrites the timeout flag after construction. The cast expects the payload to still be the
	 * TimeoutConnectionResult that the constructor created.
	 */
	public void setIsTimedOut(boolean isTimedout){
		((TimeoutConnectionResult)payload).setIsTimeout(isTimedout);
	}

}
