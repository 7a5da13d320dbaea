/*
 * Carries an AuthServicesResult built from the source, the network and a captive-portal flag. The
 * AmIOn entries are attached afterwards through setAmIOnConfig.
 */
package com.sollevel.conn.events;

import com.sollevel.activation.ConnectionSource;
import com.sollevel.conn.result.AuthServicesResult;
import com.sollevel.conn.wlan.WifiNetwork;
import com.sollevel.util.AmIOnEntry;

import java.util.List;

/**
 * Event signaling that an AmsIon send event needs to be triggered.
 */
public class PreAmIonEvent extends ConnectivityEvent {

	/**
	 * Shorthand for the three-argument constructor with isBehindCaptivePortal set to false.
	 */
	public PreAmIonEvent(ConnectionSource connSrc, WifiNetwork wifiNetwork) {
		super("PreAmIonEvent");
		payload = new AuthServicesResult(connSrc, wifiNetwork, false);
	}

	public PreAmIonEvent(ConnectionSource connSrc, WifiNetwork wifiNetwork, boolean isBehindCaptivePortal) {
        super("PreAmIonEvent");
        payload = new AuthServicesResult(connSrc, wifiNetwork, isBehindCaptivePortal);
    }

	/**
	 * Casts the payload back to AuthServicesResult, so it expects the payload set by either
	 * constructor to still be in place.
	 */
	public void setAmIOnConfig(List<AmIOnEntry> amIOnEntries){
		((AuthServicesResult)payload).setAmIOnEntries(amIOnEntries);
	}
}
