/*
 * Runs the captcha parse and, when it reports success, copies the four parsed captcha values into
 * the CaptchaMessage created by initialize, which getGCMessage returns.
 */
package com.sollevel.auth.gis.message;

public class CaptchaMessageParser extends CaptchaParser
{
    public CaptchaMessage getGCMessage()
    {
        return (CaptchaMessage) gisMessage;
    }

    @Override
    protected void initialize()
    {
        gisMessage = new CaptchaMessage();
    }

    @Override
    public boolean parse(String captchaResponse)
    {
        boolean rv = super.parse(captchaResponse);
        // Success can come from the base GIS parse alone, in which case the copied values are
        // whatever the parser fields still hold.
        if (rv)
        {
            ((CaptchaMessage) gisMessage).setCaptchaResponseCode(super.getResponseCode());
            ((CaptchaMessage) gisMessage).setCaptchaMessageType(super.getMessageType());
            ((CaptchaMessage) gisMessage).setCaptchaRetryCount(super.getRetryCount());
            ((CaptchaMessage) gisMessage).setCaptchaReplyMessage(super.getReplyMessage());
        }
        return rv;
    }
}
