package com.sollevel.activation;

public enum ConnectionSource 
{
	UNINITIALIZED,  	// Starting state (Default value)
	OS_CONN, 			// Connection initiated by the operating system
	USER_CONN, 			// Connection initiated by the user
	AUTO_CONN,			// Connection initiated to reconnect
	/**
	 * The trailing comma after the last constant is legal enum syntax.
	 */
	THEMIS_PROBE,
}
