/*
 * Carries the message type, response code, retry count and reply message of a captcha reply
 * alongside the inherited gateway fields, and renders both sets as multi-line log text.
 */
package com.sollevel.auth.gis.message;

public class CaptchaMessage
        extends GisMessage
{
    /**
     * These captcha values are kept apart from GisMessage's own messageType and responseCode, and
     * the setters here do not change those.
     */
    private int captchaMessageType;
    private int captchaResponseCode;
    private String captchaReplyMessage;
    private int captchaRetryCount;
    
    /**
     * Returns the GCMessageType
     * 
     * @return the GCMessageType
     */
    public int getCaptchaMessageType()
    {
        return captchaMessageType;
    }
    
    /**
     * Returns the GCResponseCode
     * 
     * @return the GCResponseCode
     */
    public int getCaptchaResponseCode()
    {
        return captchaResponseCode;
    }
    
    public void setCaptchaMessageType(int messageType)
    {
        this.captchaMessageType = messageType;
    }
    
    public void setCaptchaReplyMessage(String reply)
    {
        this.captchaReplyMessage = reply;
    }
    
    public void setCaptchaResponseCode(int responseCode)
    {
        this.captchaResponseCode = responseCode;
    }
    
    public void setCaptchaRetryCount(int count)
    {
        this.captchaRetryCount = count;
    }
    
    @Override
    public String toString()
    {
        // Prints the captcha values, then a description line for the captcha type and for the code
        // when the base tables know them, then the base dump, whose message type and code are
        // separate fields and can differ; a captcha type of 140 adds "Captcha Message Type
        // 140=Response to Authentication Poll", while an unknown type such as 141 adds nothing.
        StringBuffer sb = new StringBuffer();
        sb.append("\nGCMessage [");
        sb.append("\n   MessageType       = ").append(this.captchaMessageType);
        sb.append("\n   ResponseCode      = ").append(this.captchaResponseCode);
        sb.append("\n   ReplyMessage      = ").append(this.captchaReplyMessage);
        sb.append("\n   Retry\t\t       = ").append(this.captchaRetryCount);
        sb.append("\n]");
        
        String verboseMessageType = getVerboseMessageType(this.captchaMessageType);
        if(verboseMessageType != null)
        {
            sb.append(String.format("\n Captcha Message Type %d=%s",
                    this.captchaMessageType, verboseMessageType));
        }

        String verboseResponseCode = getVerboseResponseCode(this.captchaResponseCode);
        if(verboseResponseCode != null)
        {
            sb.append(String.format("\n Captcha  Response code %d=%s",
                    this.captchaResponseCode, verboseResponseCode));
        }
        
        sb.append("\n").append(super.toString());
        
        return sb.toString();
    }
}
