/*
 * Defines a "LookupEvt" event carrying a network payload, which receives the SSID first, the
 * reverse of this constructor's parameter order.
 */
package com.sollevel.auth.fhis.events;

import com.sollevel.auth.fhis.payload.NetworkPayload;
import com.sollevel.statemachine.StateMachineEvent;

public class LookupEvt extends StateMachineEvent {

	public LookupEvt(String bssid, String ssid) {
		super("LookupEvt");
		this.payload = new NetworkPayload(ssid, bssid);
	}
}
