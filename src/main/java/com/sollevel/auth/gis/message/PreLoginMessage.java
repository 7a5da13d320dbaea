package com.sollevel.auth.gis.message;

/**
 * Wrapper to store the results of the GIS prelogin parsing.
 */
public class PreLoginMessage extends GisMessage
{
    /**
     * Strings start empty rather than null, so toString prints blanks for tags that never arrived.
     */
    private String preLoginMethod = "";
    private String preLoginUrl = "";
    private String preLoginResultsUrl = "";
    /**
     * Filled from RetryCount of a PreLoginStatusReply; stays 0 until one is parsed.
     */
    private int preLoginRetryCount;
    private int retryLimit;
    
    /**
     * Returns the PreLoginResultURL string
     * 
     * @return the prelogin results url
     */
    public String getPreLoginResultsURL()
    {
        return preLoginResultsUrl;
    }
    
    /**
     * Returns the PreLoginStatusReply Retry count
     */
    public int getPreLoginRetryCount()
    {
        return this.preLoginRetryCount;
    }

    /**
     * Returns the PreLogin Retry Limit
     */
    public int getPreLoginRetryLimit()
    {
        return this.retryLimit;
    }
    
    /**
     * Returns the prelogin url string
     * 
     * @return the prelogin url
     */
    public String getPreLoginUrl()
    {
        return preLoginUrl;
    }
    
    /**
     * Sets the prelogin method {@link String}.
     * 
     * @param preLoginMethod the prelogin method
     */
    public void setPreLoginMethod(String preLoginMethod)
    {
        this.preLoginMethod = preLoginMethod;
    }
    
    /**
     * Sets the PreLoginResultsURL
     * 
     * @param preLoginResultsUrl the prelogin results url
     */
    public void setPreLoginResultsUrl(String preLoginResultsUrl)
    {
        this.preLoginResultsUrl = preLoginResultsUrl;
    }
    
    /**
     * No range check; the parser stores whatever integer the tag held.
     */
    public void setPreLoginRetryCount(int retryCnt)
    {
        this.preLoginRetryCount = retryCnt;
    }
    
    public void setPreLoginRetryLimit(int retryLim)
    {
        this.retryLimit = retryLim;
    }
    
    /**
     * Sets the prelogin url {@link String}.
     * 
     * @param preLoginUrl the prelogin url
     */
    public void setPreLoginUrl(String preLoginUrl)
    {
        this.preLoginUrl = preLoginUrl;
    }
    
    @Override
    public String toString()
    {
        // Prints only the prelogin fields plus the base type and code; unlike CaptchaMessage it
        // does not append super.toString().
        StringBuffer sb = new StringBuffer();
        sb.append("\nCGMessage [");
        sb.append("\n PreLoginURL     \t\t =").append(this.preLoginUrl);
        sb.append("\n PreLoginMethod  \t\t =").append(this.preLoginMethod);
        sb.append("\n PreLoginResultsURL  \t =").append(this.preLoginResultsUrl);
        sb.append("\n RetryLimit\t\t\t =").append(this.retryLimit);
        sb.append("\n MessageType\t\t\t =").append(this.getMessageType());
        sb.append("\n ResponseCode          =").append(this.getResponseCode());
        sb.append("\n RetryCount\t\t\t =").append(this.preLoginRetryCount);
        sb.append("\n]");
        
        // The lookup returns null for codes missing from the GisMessage tables, so the readable
        // line is left out, e.g. for type 999.
        String verboseMessageType = getVerboseMessageType(getMessageType());
        if(verboseMessageType != null)
        {
            sb.append(String.format("\n Captcha Message Type %d=%s",
                    getMessageType(), verboseMessageType));
        }

        String verboseResponseCode = getVerboseResponseCode(getResponseCode());
        if(verboseResponseCode != null)
        {
            sb.append(String.format("\n Captcha Response code %d=%s",
                    getResponseCode(), verboseResponseCode));
        }

        return sb.toString();
    }
}
