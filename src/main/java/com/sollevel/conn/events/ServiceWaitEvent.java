/*
 * Extends StateMachineEvent directly rather than ConnectivityEvent. It stores an
 * AuthServicesResult built from the source, a connection record, the captive-portal flag, the
 * AmIOn response code, the last used auth service and an untyped extra value.
 */
package com.sollevel.conn.events;

import com.sollevel.activation.ConnectionSource;
import com.sollevel.conn.ConnectionRecord;
import com.sollevel.conn.result.AuthServicesResult;
import com.sollevel.inflight.AuthServiceConfig;
import com.sollevel.statemachine.StateMachineEvent;

/**
 * Event to signal the inflight/service provider switching algorithm not to wait anymore
 */
public class ServiceWaitEvent extends StateMachineEvent{
	
	/**
	 * Unlike PreAmIonEvent, this builds AuthServicesResult from a ConnectionRecord rather than
	 * from a WifiNetwork.
	 */
	public ServiceWaitEvent(ConnectionSource connSrc, ConnectionRecord connRec, boolean behindCaptivePortal, int amionResponseCode, AuthServiceConfig lastUsedAuthService, Object extraInfo) {
		super("ServiceWaitEvent");
		this.payload = new AuthServicesResult(connSrc, connRec, behindCaptivePortal, amionResponseCode, lastUsedAuthService, extraInfo);
	}


}
