/*
 * Builds a captcha success event whose payload starts with only a URL; the GIS message and the
 * dynamic-password flag are added afterwards through the two setters.
 */
package com.sollevel.auth.gc.events;

import com.sollevel.auth.gc.model.GCPayload;
import com.sollevel.auth.gis.message.GisMessage;
import com.sollevel.auth.gis.events.CaptchaSuccessEvt;

public class GCCaptchaSuccessEvt extends CaptchaSuccessEvt {
	public GCCaptchaSuccessEvt(String url) {
		super("GCCaptchaSuccessEvt");
		payload = new GCPayload(url);
	}

	/**
	 * Both setters cast the payload, so they rely on it still being the GCPayload created in the
	 * constructor.
	 */
	public void setGISMessage(GisMessage message) {
		((GCPayload)payload).setGISMessage(message);
	}

	public void setHasDynPassword(boolean hasDynPassword) {
		((GCPayload)payload).setHasDynPassword(hasDynPassword);
	}
}
