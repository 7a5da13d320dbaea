/*
 * Builds a captcha poll event with a fixed name and carries the whole GIS message in a poll
 * payload.
 */
package com.sollevel.auth.gc.events;

import com.sollevel.auth.gc.model.GCCaptchaPollPayload;
import com.sollevel.auth.gis.message.GisMessage;
import com.sollevel.auth.gis.events.CaptchaPollEvt;

public class GCCaptchaPollEvt extends CaptchaPollEvt {
	public GCCaptchaPollEvt(GisMessage message) {
		super("GCCaptchaPollEvt");
		payload = new GCCaptchaPollPayload(message);
	}
}
