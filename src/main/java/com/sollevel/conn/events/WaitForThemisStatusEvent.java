/*
 * Carries the source, the network and the AmIOn response in an AuthDetailResult under the name
 * WaitForThemisStatusEvent. LoginEvent and CaptchaLaunchEvent use the same payload type.
 */
package com.sollevel.conn.events;

import com.sollevel.activation.ConnectionSource;
import com.sollevel.conn.result.AmIOnResponse;
import com.sollevel.conn.result.AuthDetailResult;
import com.sollevel.conn.wlan.WifiNetwork;

/** THEMIS: SENSE_NET_QUALITY (SNQ) feature */

public class WaitForThemisStatusEvent extends ConnectivityEvent {

	public WaitForThemisStatusEvent(ConnectionSource connSrc, WifiNetwork wifiNetwork, AmIOnResponse amIOnResponse) {
		super("WaitForThemisStatusEvent");
        this.payload = new AuthDetailResult(connSrc, wifiNetwork, amIOnResponse);
	}

}
