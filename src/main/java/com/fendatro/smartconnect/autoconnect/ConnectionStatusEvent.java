/*
 * Carries one connection status report on a NetworkSnapshot of the network, with every field final
 * and set once.
 */
package com.fendatro.smartconnect.autoconnect;

public class ConnectionStatusEvent extends NetworkSnapshot {
	private final int statusCode;
	private final int connectionMode;
	private final int errorCode;
	/**
	 * Untyped and possibly null, so readers such as toErrorCode check its type before casting.
	 */
	private final Object extras;

	protected ConnectionStatusEvent(Network2 network, int statusCode, int connectionMode,  	int errorCode, Object extras) {
		super(network);
		this.statusCode = statusCode;
		this.connectionMode = connectionMode;
		this.errorCode = errorCode;
		this.extras = extras;
	}
	
	public int getConnectionErrorCode() {
		return errorCode;
	}
	
	public int getConnectionMode() {
		return connectionMode;
	}
	
	public int getConnectionStatusCode() {
		return statusCode;
	}
	
	public Object getExtras() {
		return extras;
	}


}
