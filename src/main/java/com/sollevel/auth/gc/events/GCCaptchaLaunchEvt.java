/*
 * Builds a captcha launch event from a GIS message, passing the message's redirection URL to the
 * parent and wrapping the whole message as the payload.
 */
package com.sollevel.auth.gc.events;

import com.sollevel.auth.gc.model.GCCaptchaLaunchPayload;
import com.sollevel.auth.gis.message.GisMessage;
import com.sollevel.auth.gis.events.CaptchaLaunchEvt;

public class GCCaptchaLaunchEvt extends CaptchaLaunchEvt
{
	public GCCaptchaLaunchEvt(GisMessage message) {
		super(message.getRedirectionURL());
		payload = new GCCaptchaLaunchPayload(message);
	}
}
