package com.sollevel.activation;

/**
 * Defines the transport type
 * 
 **/
public enum NetworkTransport {

	/**
	 * Starting state (Default value)
	 */
	NONE,
	
	/**
	 * Indicates this network uses a Wi-Fi transport.
	 */
	TRANSPORT_NETWORK_WIFI, 		

	/**
	 * Indicates this network uses a Cellular transport.
	 */
	TRANSPORT_NETWORK_CELLULAR 		
}
