package com.sollevel.conn.events;

/**
 * Posted by ConnectionManager to abort a running Themis probe when a connection request arrives;
 * takes the machine from ThemisProbing back to Idle.
 */
public class AbortThemisProbeEvent extends ConnectivityEvent {

	public AbortThemisProbeEvent() {
		super("AbortThemisProbeEvent");
	}
}
