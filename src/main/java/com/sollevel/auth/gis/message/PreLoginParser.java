package com.sollevel.auth.gis.message;

import com.sollevel.jsonlog.connection.ConnectionLog;
import com.sollevel.util.StringUtil2;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Extracts information from a prelogin message.
 * Sets the resulting {@link PreLoginMessage} object when done parsing.
 */
public class PreLoginParser extends CaptchaParser
{
    /**
     * Paths start at the document root and isCurrentPath compares them with case-sensitive equals,
     * so a tag is picked up only when it sits exactly three levels deep under these names.
     */
    private final String[] messageTypePath2 = { "WISPAccessGatewayParam", "PreLogin", "MessageType" };
    private final String[] responseCodePath2 = { "WISPAccessGatewayParam", "PreLogin", "ResponseCode" };
    private final String[] preLoginMethodPath = { "WISPAccessGatewayParam", "PreLogin", "PreLoginMethod" };
    private final String[] preLoginUrlPath = { "WISPAccessGatewayParam", "PreLogin", "PreLoginURL" };
    private final String[] retryLimitPath = { "WISPAccessGatewayParam", "PreLogin", "RetryLimit" };
    private final String[] preLoginResultsUrlPath = { "WISPAccessGatewayParam", "PreLogin", "PreLoginResultsURL" };
    /*
     * Paths for parsing the PreLoginStatusReply message
     */
    private final String[] statusMessageTypePath = { "WISPAccessGatewayParam", "PreLoginStatusReply", "MessageType" };
    private final String[] statusResponseCodePath = { "WISPAccessGatewayParam", "PreLoginStatusReply", "ResponseCode" };
    private final String[] statusRetryCountPath = { "WISPAccessGatewayParam", "PreLoginStatusReply", "RetryCount" };
    
    /**
     * The cast holds because initialize() stores a PreLoginMessage in gisMessage.
     */
    public PreLoginMessage GetCGMessage()
    {
        return (PreLoginMessage)gisMessage;
    }
    
    @Override
    protected void initialize()
    {
        gisMessage = new PreLoginMessage();
    }
    
    /*
     * Applies a parsed GIS tag value, including the prelogin specific tags, to the prelogin message.
     */
    @Override
    protected void setGISTagValue(String name, String value)
    {
        ConnectionLog.info("OM.CaptchaMessageParser", new Object[] {"GIS Tag Name: " + name + " GIS Tag value:" + value});
        PreLoginMessage pre = (PreLoginMessage)gisMessage;
        // processXml always passes these exact spellings, so the case-sensitive RetryCount test
        // matches like the others. Numeric tags go through Integer.parseInt; non-numeric text
        // throws, which ends processXmlResponse early and leaves later tags unset.
        if(name.equalsIgnoreCase("PreLoginMethod"))
            pre.setPreLoginMethod(value);
        else if(name.equalsIgnoreCase("PreLoginURL"))
            pre.setPreLoginUrl(value);
        else if(name.equalsIgnoreCase("PreLoginResultsURL"))
            pre.setPreLoginResultsUrl(value);
        else if(name.equalsIgnoreCase("RetryLimit"))
            pre.setPreLoginRetryLimit(Integer.parseInt(value.trim()));
        else if(name.equals("RetryCount"))
            pre.setPreLoginRetryCount(Integer.parseInt(value.trim()));
        else if(name.equalsIgnoreCase("MessageType"))
            pre.setMessageType(Integer.parseInt(value.trim()));
        else if(name.equalsIgnoreCase("ResponseCode"))
            pre.setResponseCode(Integer.parseInt(value.trim()));
        else if(name.equalsIgnoreCase("ReplyMessage"))
            pre.setReplyMessage(value);
    }
    
    @Override
    protected boolean processXml(final XmlPullParser xmlParser) throws XmlPullParserException
    {
        // Only END_TAG is handled. By then getText() holds the element's text and the element is
        // still on the path, since processXmlResponse pops it after this call.
        switch(xmlParser.getEventType())
        {
            case XmlPullParser.END_TAG:
            {
                if(isCurrentPath(messageTypePath2) ||isCurrentPath(statusMessageTypePath)) // <MessageType>
                    setGISTagValue("MessageType", getText());
                else if(isCurrentPath(responseCodePath2) || isCurrentPath(statusResponseCodePath)) // <ResponseCode>
                    setGISTagValue("ResponseCode", getText());
                else if(isCurrentPath(preLoginMethodPath)) // <PreLoginMethod>
                    setGISTagValue("PreLoginMethod", getText());
                else if(isCurrentPath(preLoginUrlPath)) // <PreLoginURL>
                    setGISTagValue("PreLoginURL", getText());
                else if(isCurrentPath(retryLimitPath)) // <RetryLimit>
                    setGISTagValue("RetryLimit", getText());
                else if(isCurrentPath(preLoginResultsUrlPath)) // <PreLoginResultsURL>
                    setGISTagValue("PreLoginResultsURL", getText());
                else if(isCurrentPath(statusRetryCountPath)) //<RetryCount>
                    setGISTagValue("RetryCount", getText());
                break;
            }
        }
        // Always true, so parsing runs to the end of the document.
        return true;
    }
    
    /**
     * Does not call CaptchaParser.parse, so CaptchaReply extraction and the fallback parsing never
     * run for a prelogin response.
     */
    @Override
    public boolean parse(String response)
    {
        boolean retval = false;
        
        ConnectionLog.info("OM.CaptchaMessageParser", new Object[] {"start parse"});

        // If 'response' is empty, OM will assume no gis response has been received.
        if(StringUtil2.isNullOrEmpty(response))
        {
            ConnectionLog.error("OM.CaptchaMessageParser", "no gis response found");
            return retval;
        }

        // Verify that the GIS info is valid by checking if it has a start tag
        if(!response.contains("<WISPAccessGatewayParam"))
        {
            ConnectionLog.error("OM.CaptchaMessageParser", "no start tag found");
            return retval;
        }

        if(!response.contains("</WISPAccessGatewayParam"))
        {
            ConnectionLog.error("OM.CaptchaMessageParser", "no end tag found");
            return retval;
        }

        // Keeps only the gateway block, from its start tag through the closing tag plus one more
        // character for the '>'. "</WISPAccessGatewayParam".length() is 24. A closing tag is
        // required after the start tag; a response without one is rejected above.
        String currentGISMsg = response.substring(response.indexOf("<WISPAccessGatewayParam"),
                response.indexOf("</WISPAccessGatewayParam") + "</WISPAccessGatewayParam".length() + 1);

        // forward response for parsing; the result counts as parsed once the tags were found
        processXmlResponse(currentGISMsg);
        retval = true;

        return retval;
    }

}
