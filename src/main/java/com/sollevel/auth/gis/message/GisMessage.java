/*
 * Holds the values read from a gateway message (URLs, location details, delay, message type and
 * response code) and renders them as multi-line log text. Two static tables map known message type
 * and response code numbers to descriptions. toString adds a description line only for a code
 * found in those tables.
 */
package com.sollevel.auth.gis.message;

import com.sollevel.jsonlog.connection.ConnectionLog;

import java.util.HashMap;
import java.util.Map;

/**
 * Wrapper to store the results of the GIS parsing.
 */
public class GisMessage
{
    /**
     * Filled once in the static block and only read afterwards; each lookup boxes the int code
     * into an Integer key.
     */
    private static final Map<Integer, String> messageTypeNames = new HashMap<Integer, String>();
    static
    {
        messageTypeNames.put(100, "Initial redirect message");
        messageTypeNames.put(110, "Proxy notification");
        messageTypeNames.put(120, "Authentication notification");
        messageTypeNames.put(130, "Logoff notification");
        messageTypeNames.put(140, "Response to Authentication Poll");
        messageTypeNames.put(150, "Response to Abort Login");
    }

    /**
     * A response code missing from this table, such as 101, gets no description line in toString.
     */
    private static final Map<Integer, String> responseCodeNames = new HashMap<Integer, String>();
    static
    {
        responseCodeNames.put(0, "No Error");
        responseCodeNames.put(50, "Login succeeded (Access ACCEPT)");
        responseCodeNames.put(100, "Login failed (Access REJECT)");
        responseCodeNames.put(102, "Authentication server error/timeout");
        responseCodeNames.put(105, "Network Administrator Error: No authentication server enabled");
        responseCodeNames.put(150, "Logoff succeeded");
        responseCodeNames.put(151, "Login aborted");
        responseCodeNames.put(200, "Proxy detection/repeat operation");
        responseCodeNames.put(201, "Authentication pending");
        responseCodeNames.put(255, "Access gateway internal error");
    }

    /**
     * Stays -1 until setDelay is called, so toString prints -1 when no delay was set.
     */
    private int delay = -1;
    private String nextUrl;
    private String loginUrl;
    private String logoffUrl;
    private String abortLoginUrl;
    private String loginResultsUrl;
    private String accessLocation;
    private String locationName;
    private String redirectionUrl;

    /**
     * These are this class's own values; CaptchaMessage keeps its captcha values in separate
     * fields, so the two sets can differ in its output.
     */
    private int messageType;
    private int responseCode;
    private String replyMessage;
    private int retryCount;
    @SuppressWarnings({ "unused", "FieldCanBeLocal" })
    private String accessProcedure;

    public String getAbortLoginURL()
    {
        return abortLoginUrl;
    }

    public String getAccessLocation()
    {
        return accessLocation;
    }

    public int getDelay()
    {
        return delay;
    }

    public String getLocationName()
    {
        return locationName;
    }

    public String getLoginResultsURL()
    {
        return loginResultsUrl;
    }

    public String getLoginURL()
    {
        return loginUrl;
    }

    public String getLogoffURL()
    {
        return logoffUrl;
    }

    public int getMessageType()
    {
        return messageType;
    }

    public String getNextURL()
    {
        return nextUrl;
    }

    public String getRedirectionURL()
    {
        return redirectionUrl;
    }

    public int getResponseCode()
    {
        return responseCode;
    }

    /**
     * Returns the description for value, or null when the code is not in the table, and callers
     * then skip the line; 140 gives "Response to Authentication Poll", while 0 gives null.
     */
    protected String getVerboseMessageType(int value)
    {
        String retval;
        try
        {
            retval = messageTypeNames.get(value);
        }
        catch(NumberFormatException nfe)
        {
            ConnectionLog.error("GISInfo", nfe.getMessage());
            retval = "";
        }
        return retval;
    }

    /**
     * Performs the same lookup over the response codes. Because 0 is listed, a response code that
     * was never set still yields "No Error".
     */
    protected String getVerboseResponseCode(int value)
    {
        String retval;
        try
        {
            retval = responseCodeNames.get(value);
        }
        catch(NumberFormatException nfe)
        {
            ConnectionLog.error("GISInfo", nfe.getMessage());
            retval = "";
        }
        return retval;
    }

    public void setAbortLoginURL(String loginUrl)
    {
        this.abortLoginUrl = loginUrl;
    }

    public void setAccessLocation(String location)
    {
        this.accessLocation = location;
    }

    public void setAccessProcedure(String procedure)
    {
        this.accessProcedure = procedure;
    }

    public void setDelay(int delay)
    {
        this.delay = delay;
    }

    public void setLocationName(String name)
    {
        this.locationName = name;
    }

    public void setLoginResultsURL(String resultsUrl)
    {
        this.loginResultsUrl = resultsUrl;
    }

    public void setLoginURL(String loginURL)
    {
        this.loginUrl = loginURL;
    }

    public void setLogoffURL(String logoffUrl)
    {
        this.logoffUrl = logoffUrl;
    }

    public void setMessageType(int messageType)
    {
        this.messageType = messageType;
    }

    public void setNextURL(String nextUrl)
    {
        this.nextUrl = nextUrl;
    }

    public void setRedirectionURL(String url)
    {
        this.redirectionUrl = url;
    }

    public void setReplyMessage(String replyMessage)
    {
        this.replyMessage = replyMessage;
    }

    public void setResponseCode(int responseCode)
    {
        this.responseCode = responseCode;
    }

    @Override
    public String toString()
    {
        // Lists every field except replyMessage and accessProcedure, then adds the description
        // lines. A message type of 120 with code 50 appends "Message Type 120=Authentication
        // notification" and "Response code 50=Login succeeded (Access ACCEPT)". With both left at
        // 0, only the response line appears, as 0=No Error.
        StringBuffer sb = new StringBuffer();
        sb.append("\nGISMessage [");
        sb.append("\n   AccessLocation    = ").append(this.accessLocation);
        sb.append("\n   LocationName      = ").append(this.locationName);
        sb.append("\n   LoginURL          = ").append(this.loginUrl);
        sb.append("\n   AbortLoginURL     = ").append(this.abortLoginUrl);
        sb.append("\n   LoginResultsURL   = ").append(this.loginResultsUrl);
        sb.append("\n   NextURL           = ").append(this.nextUrl);
        sb.append("\n   Delay             = ").append(this.delay);
        sb.append("\n   MessageType       = ").append(this.messageType);
        sb.append("\n   ReponseCode       = ").append(this.responseCode);
        sb.append("\n   LogOffURL         = ").append(this.logoffUrl);
        sb.append("\n   Retry\t\t       = ").append(this.retryCount);
        sb.append("\n   RedirectionURL\t   = ").append(this.redirectionUrl);
        sb.append("\n]");

        String verboseMessageType = getVerboseMessageType(this.messageType);
        if(verboseMessageType != null)
        {
            sb.append(String.format("\n Message Type %d=%s",
                    this.messageType, verboseMessageType));
        }

        String verboseResponseCode = getVerboseResponseCode(this.responseCode);
        if(verboseResponseCode != null)
        {
            sb.append(String.format("\n Response code %d=%s",
                    this.responseCode, verboseResponseCode));
        }

        return sb.toString();
    }
}
