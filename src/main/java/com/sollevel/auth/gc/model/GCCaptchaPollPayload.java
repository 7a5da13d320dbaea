package com.sollevel.auth.gc.model;

import com.sollevel.auth.gis.message.GisMessage;
import com.sollevel.auth.gis.model.AuthPollInfo;

/**
 * Captcha poll payload of the GC flow: polling goes to the gateway's LoginResultsURL.
 */
public class GCCaptchaPollPayload extends AuthPollInfo
{
    private final GisMessage gisInfo;

    public GCCaptchaPollPayload(GisMessage gisInfo)
    {
        super(gisInfo.getLoginResultsURL());
        this.gisInfo = gisInfo;
    }

    public GisMessage getGisInfo()
    {
        return gisInfo;
    }
}
