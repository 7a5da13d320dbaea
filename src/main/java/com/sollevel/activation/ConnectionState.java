package com.sollevel.activation;

/**
 * UNKNOWN is first, so ordinal 0 is the starting state. The later constants are not declared in
 * lifecycle order.
 */
public enum ConnectionState {

	/**
	 * Starting state (Default value)
	 *
	 */
	UNKNOWN,
	
	/**
	 * Connected
	 */
	CONNECTED, 		

	/**
	 * The connecting state
	 * a connect request has been received and is being processed
	 */
	CONNECTING,
	
	/**
	 * Not connected
	 */
	DISCONNECTED,
	
	/**
	 * The disconnecting state
	 * a disconnect request has been received and is being processed
	 */
	DISCONNECTING,
	
	/**
	 * Pending a final result of Connected or Disconnected
	 */
	SUSPENDED,

	/**
	 * Connected and the internet is reachable
	 */
	ONLINE
}
