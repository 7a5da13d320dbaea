/*
 * Marks a connection as sitting behind a captive portal, using a ConnectivityState payload. The
 * portal flag can be supplied at construction or left to ConnectivityState.
 */
package com.sollevel.conn.events;

import com.sollevel.activation.ConnectionSource;
import com.sollevel.conn.result.AuthServicesResult;
import com.sollevel.conn.result.ConnectivityState;
import com.sollevel.conn.wlan.WifiNetwork;
import com.sollevel.statemachine.StateMachineData;

/**
 * Event to signal that we seem to be connected but behind a captive portal
 */
public class WalledGardenEvent extends ConnectivityEvent {

	/**
	 * Leaves the captive-portal flag to ConnectivityState's two-argument constructor.
	 */
	public WalledGardenEvent(ConnectionSource connSrc, WifiNetwork wifiNetwork) {
		super("WalledGardenEvent");
		payload = new ConnectivityState(connSrc, wifiNetwork);
	}

    public WalledGardenEvent(boolean isBehindCaptivePortal, ConnectionSource connSrc, WifiNetwork wifiNetwork) {
        super("WalledGardenEvent");
        payload = new ConnectivityState(isBehindCaptivePortal, connSrc, wifiNetwork);
    }

    /**
     * Checks the payload's runtime type instead of casting. A ConnectivityState or an
     * AuthServicesResult gets the flag set. Any other payload, including null, is left untouched
     * without an exception, because instanceof is false for null.
     */
    public void setBehindCaptivePortal(boolean isBehindCaptivePortal) {
        StateMachineData payload = super.getPayload();
        if (payload instanceof ConnectivityState)
            ((ConnectivityState)payload).setBehindCaptivePortal(isBehindCaptivePortal);
        else if (payload instanceof AuthServicesResult) {
            ((AuthServicesResult)payload).setBehindCaptivePortal(isBehindCaptivePortal);
        }
    }


}
