package com.sollevel.auth.gis.message;

/**
 * Holds the captcha values copied in by CaptchaMessageParser. Its fields are separate from
 * GisMessage's, so these setters leave the inherited getMessageType() and getResponseCode()
 * unchanged.
 */
public class CaptchaMessage
        extends GisMessage
{
    private int messageType2;
    private int responseCode2;
    private String replyMessage2;
    private int retryCount3;
    
    /**
     * Returns the GCMessageType
     * 
     * @return the GCMessageType
     */
    public int getCaptchaMessageType()
    {
        return messageType2;
    }
    
    /**
     * Returns the GCResponseCode
     * 
     * @return the GCResponseCode
     */
    public int getCaptchaResponseCode()
    {
        return responseCode2;
    }
    
    public void setCaptchaMessageType(int messageType)
    {
        this.messageType2 = messageType;
    }
    
    public void setCaptchaReplyMessage(String reply)
    {
        this.replyMessage2 = reply;
    }
    
    public void setCaptchaResponseCode(int responseCode)
    {
        this.responseCode2 = responseCode;
    }
    
    public void setCaptchaRetryCount(int count)
    {
        this.retryCount3 = count;
    }
    
    /**
     * Prints the captcha fields, then readable names for known codes, then the full GisMessage
     * dump.
     */
    @Override
    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        sb.append("\nGCMessage [");
        sb.append("\n   MessageType       = ").append(this.messageType2);
        sb.append("\n   ResponseCode      = ").append(this.responseCode2);
        sb.append("\n   ReplyMessage      = ").append(this.replyMessage2);
        sb.append("\n   Retry\t\t       = ").append(this.retryCount3);
        sb.append("\n]");
        
        String verboseMessageType = getVerboseMessageType(this.messageType2);
        if(verboseMessageType != null)
        {
            sb.append(String.format("\n Captcha Message Type %d=%s",
                    this.messageType2, verboseMessageType));
        }

        String verboseResponseCode = getVerboseResponseCode(this.responseCode2);
        if(verboseResponseCode != null)
        {
            sb.append(String.format("\n Captcha  Response code %d=%s",
                    this.responseCode2, verboseResponseCode));
        }
        
        sb.append("\n").append(super.toString());
        
        return sb.toString();
    }
}
