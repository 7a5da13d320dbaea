package com.sollevel.auth.gc.model;

import com.sollevel.auth.gis.message.GisMessage;
import com.sollevel.auth.gis.model.CaptchaLaunchRequest;

/**
 * Captcha launch payload of the GC flow: the gateway's authentication reply, whose RedirectionURL is the captcha
 * page.
 */
public class GCCaptchaLaunchPayload extends CaptchaLaunchRequest
{
    private final GisMessage gisInfo;

    public GCCaptchaLaunchPayload(GisMessage gisInfo)
    {
        super(gisInfo.getRedirectionURL());
        this.gisInfo = gisInfo;
    }

    public GisMessage getGisInfo()
    {
        return gisInfo;
    }
}
