/*
 * Wraps a network, a connection source and an AmIOn response in an AuthDetailResult payload under
 * the event name CaptchaLaunchEvent.
 */
package com.sollevel.conn.events;

import com.sollevel.activation.ConnectionSource;
import com.sollevel.conn.result.AmIOnResponse;
import com.sollevel.conn.result.AuthDetailResult;
import com.sollevel.conn.wlan.WifiNetwork;

/**
 * Event signaling the start of a captcha launch process
 */
public class CaptchaLaunchEvent extends ConnectivityEvent {

	/**
	 * The arguments arrive network first, but AuthDetailResult takes the source first, so the
	 * constructor swaps their order.
	 */
	public CaptchaLaunchEvent(WifiNetwork wifi, ConnectionSource connSrc, AmIOnResponse amIOnResponse) {
		super("CaptchaLaunchEvent");
        payload = new AuthDetailResult(connSrc, wifi, amIOnResponse);
	}

}
