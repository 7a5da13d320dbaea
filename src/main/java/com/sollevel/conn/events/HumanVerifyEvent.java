package com.sollevel.conn.events;

import com.renberen.captcha.OnCaptchaResultCallback;
import com.sollevel.events.OMEvent;

/**
 * Bus event carrying the result of the captcha screen to HumanVerifyState.
 */
public class HumanVerifyEvent extends OMEvent {

	private final OnCaptchaResultCallback.CaptchaResult result;

	public HumanVerifyEvent(OnCaptchaResultCallback.CaptchaResult result) {
		this.result = result;
	}

	public OnCaptchaResultCallback.CaptchaResult getResult() {
		return result;
	}
}
