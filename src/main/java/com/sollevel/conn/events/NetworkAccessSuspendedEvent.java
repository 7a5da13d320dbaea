/*
 * Builds an AmIOnUrlResult payload from the given AmIOn entries, the connection source and the
 * network.
 */
package com.sollevel.conn.events;

import com.sollevel.activation.ConnectionSource;
import com.sollevel.conn.result.AmIOnUrlResult;
import com.sollevel.conn.wlan.WifiNetwork;
import com.sollevel.util.AmIOnEntry;

import java.util.List;

/**
 * Event sent when the connection is suspended due to network irregularities
 */
public class NetworkAccessSuspendedEvent extends ConnectivityEvent {

	public NetworkAccessSuspendedEvent(List<AmIOnEntry> amIOnEntries, ConnectionSource connSrc,
                                       WifiNetwork wifiNetwork) {
		super("NetworkAccessSuspendedEvent");
		// The fourth argument is fixed at true. TestAmIOnEvent fills that same position with its
		// autoReDirect flag, which it defaults to false.
		payload = new AmIOnUrlResult(amIOnEntries, connSrc, wifiNetwork, true);
	}
}
