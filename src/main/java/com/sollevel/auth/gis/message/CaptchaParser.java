/*
 * Reads the message type, response code, retry count and reply message from a captcha reply or
 * captcha poll reply inside a gateway response, after running the inherited GIS parse. parse cuts
 * out the reply element, and processXmlResponse walks it with a pull parser while keeping the
 * open-element stack in path and the latest text in text. At each end tag, processXml matches path
 * against the fixed path arrays and passes the text to setCaptchaValue. When no reply element is
 * found or the walk throws, parse falls back to a case-insensitive string search over the rest of
 * the response.
 */
package com.sollevel.auth.gis.message;

import com.sollevel.jsonlog.connection.ConnectionLog;
import com.sollevel.util.OmLogger;
import com.sollevel.util.StringUtil2;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class CaptchaParser extends GISMessageParser
{
    private final String captchaReplyTag = "CaptchaReply";
    private final String captchaPollReplyTag = "CaptchaPollReply";
    protected final String messageTypeTag = "MessageType";
    protected final String responseCodeTag = "ResponseCode";
    protected final String replyMessageTag = "ReplyMessage";
    protected final String retryTag = "Retry";
    /**
     * The parsed values start at 0 or null and are only ever overwritten, so a value stored by a
     * failed XML pass or by an earlier parse stays in place.
     */
    private int messageType;
    private int responseCode;
    private String replyMessage;
    private int retryCount;
    /**
     * This field is not cleared at a start tag, so at an end tag it holds the last text run seen
     * before that tag; for an element with no text of its own, that is the text that came before
     * it.
     */
    private String text;

    // These locations are where the message type, response code, retry count, and reply message
    // may exist. Parsing will ignore these values if they exist in different locations.
    private final String[] captchaReplyPath = { captchaReplyTag };
    private final String[] captchaPollReplyPath = { captchaPollReplyTag };
    private final String[] messageTypePath = { captchaReplyTag, messageTypeTag };
    private final String[] responseCodePath = { captchaReplyTag, responseCodeTag };
    private final String[] retryPath = { captchaReplyTag, retryTag };
    private final String[] replyMessagePath = { captchaReplyTag, replyMessageTag };

    private final String[] pollMessageTypePath = { captchaPollReplyTag, messageTypeTag };
    private final String[] pollResponseCodePath = { captchaPollReplyTag, responseCodeTag };
    private final String[] pollRetryPath = { captchaPollReplyTag, retryTag };
    private final String[] pollReplyMessagePath = { captchaPollReplyTag, replyMessageTag };
    /**
     * This is a stack of open element names, root first: a name is pushed at each start tag and
     * popped only after processXml has handled the matching end tag.
     */
    private ArrayList<String> path = new ArrayList<String>();

    /**
     * Returns the trimmed text between the first case-insensitive occurrence of tag and its next
     * occurrence, or null when either is missing or anything throws. For "<Retry> 3 </Retry>", the
     * name is found at 1 and its '>' at 6, so start is 7; the next "retry" is at 12 and the '<'
     * before it at 10, giving " 3 ", which trims to "3". The bare name also matches inside a
     * longer name that contains it.
     */
    private String extractTagValue(String captchaResponse, String tag)
    {
        String rv;
        // initialize starting offsets, indicating not found
        int start = -1;

        rv = null;
        try
        {
            // make all strings lower case to facilitate the case insensitive comparison
            String lowerResponse = captchaResponse.toLowerCase();
            String lowerTag = tag.toLowerCase();

            // find start of tag
            start = lowerResponse.indexOf(lowerTag);
            if(start < 0)
            {
                return rv;
            }

            // find end of start tag
            start = lowerResponse.indexOf(">", start);
            if(start < 0)
            {
                return rv;
            }

            // extract the string
            start = start + 1;
            int end = lowerResponse.indexOf(lowerTag, start);
            if(end < 0)
            {
                return rv;
            }

            end = lowerResponse.lastIndexOf("<", end);
            // A second occurrence with no '<' after the opening '>' makes lastIndexOf land before
            // start; returning null here keeps substring from throwing.
            if(start > end)
            {
                return rv;
            }

            // extract from original response
            rv = captchaResponse.substring(start, end);
            rv = rv.trim();
        }
        catch(Exception e)
        {
            ConnectionLog.error("OM.CaptchaMessageParser", e.getMessage());
        }
        return rv;
    }

    /**
     * Returns the reply element from its start tag through its closing tag, trying an exact-case
     * "<CaptchaReply>" before "<CaptchaPollReply>". It returns "" for empty input or when neither
     * start tag is present, and null if slicing throws. The start tag must carry no attributes,
     * because the search includes the '>'.
     */
    private String extractCaptchaXml(String captchaResponse)
    {
        String rv;
        // initialize starting offsets, indicating not found
        int start = -1;

        rv = null;
        try
        {
            if(StringUtil2.isNullOrEmpty(captchaResponse))
            {
                rv = "";
                return rv;
            }

            boolean isCaptchaReply = true;

            // Check for start of captchaReply...if not found, check for pollReply
            start = captchaResponse.indexOf("<" + captchaReplyTag + ">");

            if(start < 0)
            {
                start = captchaResponse.indexOf("<" + captchaPollReplyTag + ">");
                isCaptchaReply = false;
                if(start < 0)
                {
                    rv = "";
                    return rv;
                }
            }

            // finds a starting element rather than relying on finding a starting tag
            start = captchaResponse.indexOf('<', start);
            if(start < 0)
            {
                rv = "";
                return rv;
            }

            int end = 0;
            // Find the corresponding end of the message
            if(isCaptchaReply)
            {
                // Looks for the closing tag of the kind that was found, then moves end past it so
                // the closing tag stays in the slice; "</CaptchaReply>" adds 15 and
                // "</CaptchaPollReply>" adds 19.
                end = captchaResponse.indexOf("</" + captchaReplyTag + ">", start + 1);
                end += ("</" + captchaReplyTag + ">").length();
            }
            else
            {
                end = captchaResponse.indexOf("</" + captchaPollReplyTag + ">", start + 1);
                end += ("</" + captchaPollReplyTag + ">").length();
            }

            rv = captchaResponse.substring(start, end);
        }
        catch(Exception e)
        {
            ConnectionLog.error("OM.CaptchaMessageParser", e.getMessage());
        }
        return rv;
    }

    /**
     * Returns everything from the reply start tag, matched case-insensitively, to the end of the
     * response; no closing tag is required. It returns "" when neither start tag occurs.
     */
    private String extractCaptchaFallback(String captchaResponse)
    {
        String rv;
        if(StringUtil2.isNullOrEmpty(buffer))
            rv = "";
        else
        {
            int start;

            // make all strings lower case to facilitate the case insensitive comparison
            String lowerResponse = captchaResponse.toLowerCase();
            rv = null;
            try
            {
                // Check for start of captchaReply...if not found, check for pollReply
                start = lowerResponse.indexOf("<" + captchaReplyTag.toLowerCase() + ">");
                if(start >= 0)
                {
                    rv = captchaResponse.substring(start);
                }

                if(start < 0)
                {
                    start = lowerResponse.indexOf("<" + captchaPollReplyTag.toLowerCase() + ">");
                    if(start >= 0)
                    {
                        rv = captchaResponse.substring(start);
                    }
                    if(start < 0)
                    {
                        rv = "";
                    }
                }
            }
            catch(Exception e)
            {
                ConnectionLog.error("OM.CaptchaMessageParser", e.getMessage());
            }
        }
        return rv;
    }

    /**
     * Stores each non-empty value found by string search for the four tags. It returns true for
     * any non-empty input even when no tag is found, and false once a value fails to parse; values
     * stored before that failure are kept.
     */
    private boolean parseAlternate(String captchaResponse)
    {
        boolean rv;
        if(StringUtil2.isNullOrEmpty(captchaResponse))
        {
            rv = false;
        }
        else
        {
            rv = true;
            try
            {
                final String[] tags = { messageTypeTag, responseCodeTag, replyMessageTag, retryTag };
                for(String tag : tags)
                {
                    final String value = extractTagValue(captchaResponse, tag);
                    if(!StringUtil2.isNullOrEmpty(value))
                    {
                        setCaptchaValue(tag, value);
                    }
                }
            }
            catch(Exception e)
            {
                OmLogger.error("OM.CaptchaMessageParser", "Exception: " + e.getMessage());
                rv = false;
            }
        }
        return rv;
    }

    public int getMessageType()
    {
        return messageType;
    }

    public String getReplyMessage()
    {
        return replyMessage;
    }

    public int getResponseCode()
    {
        return responseCode;
    }

    public int getRetryCount()
    {
        return retryCount;
    }

    protected String getText()
    {
        return text;
    }

    public boolean isCaptchaAvailable(String response)
    {
        boolean rv = false;

        if(StringUtil2.isNullOrEmpty(response))
        {
            ConnectionLog.error("OM.CaptchaMessageParser", "Not a valid captcha");
        }
        else if(response.indexOf("<" + captchaReplyTag + ">") >= 0)
        {
            rv = true;
        }
        else if(response.indexOf("<" + captchaPollReplyTag + ">") >= 0)
        {
            rv = true;
        }
        return rv;
    }

    /**
     * True only when path holds exactly the expected names in order, compared case-sensitively.
     * Inside <CaptchaReply><Retry>, the path [CaptchaReply, Retry] equals retryPath, but an extra
     * wrapping element or a lower-case <retry> does not match.
     */
    public boolean isCurrentPath(String[] expected)
    {
        boolean rv = false;

        if(expected.length == path.size())
        {
            rv = true;
            for(int i = 0; i < expected.length; i++)
            {
                if(!path.get(i).equals(expected[i]))
                {
                    rv = false;
                    break;
                }
            }
        }
        return rv;
    }

    @Override
    public boolean parse(String captchaResponse)
    {
        boolean rv = false;

        ConnectionLog.info("OM.CaptchaMessageParser", new Object[] {"Start CaptchaMessageParser.Parse"});

        // The base result is kept, so parse succeeds when either the GIS content or the captcha
        // values were read. Null or empty input returns false whatever the base parse returned.
        final boolean isBaseValid = super.parse(captchaResponse);
        if(!StringUtil2.isNullOrEmpty(captchaResponse))
        {
            final String captchaXml = extractCaptchaXml(captchaResponse);

            boolean isCaptchaValid = false;
            if(!StringUtil2.isNullOrEmpty(captchaXml))
            {
                isCaptchaValid = processXmlResponse(captchaXml);
            }
            // Reached when no reply element was cut out, or when the walk threw on malformed
            // markup or a non-numeric value. Otherwise the walk returns true even if no value tag
            // matched.
            if(!isCaptchaValid)
            {
                ConnectionLog.error("OM.CaptchaMessageParser", "Captcha tags, trying alternate parsing");
                String fallback = extractCaptchaFallback(captchaResponse);
                isCaptchaValid = parseAlternate(fallback);
            }
            rv = isBaseValid || isCaptchaValid;
        }

        return rv;
    }

    /**
     * Runs for every token after path has gained a start tag's name and before an end tag's name
     * is popped, so in both cases the current element is the last entry in path. Returning false
     * ends the walk; this version always continues.
     */
    protected boolean processXml(final XmlPullParser xmlParser) throws XmlPullParserException
    {
        switch(xmlParser.getEventType())
        {
            case XmlPullParser.START_TAG:
            {
                // Write starting captcha tag to the om log
                if(isCurrentPath(captchaReplyPath))
                {
                    ConnectionLog.info("OM.CaptchaMessageParser", new Object[] {"Processing CaptchaReply"});
                }
                else if(isCurrentPath(captchaPollReplyPath))
                {
                    ConnectionLog.info("OM.CaptchaMessageParser", new Object[] {"Processing CaptchaPollReply"});
                }
                break;
            }
            // Both reply kinds use the same four child names, so each branch accepts either root.
            // A value tag nested below a direct child of the root matches no path and is ignored.
            case XmlPullParser.END_TAG:
            {
                // <MessageType>
                if(isCurrentPath(messageTypePath) || isCurrentPath(pollMessageTypePath))
                {
                    setCaptchaValue(messageTypeTag, getText());
                }
                // <ResponseCode>
                else if(isCurrentPath(responseCodePath) || isCurrentPath(pollResponseCodePath))
                {
                    setCaptchaValue(responseCodeTag, getText());
                }
                // <Retry>
                else if(isCurrentPath(retryPath) || isCurrentPath(pollRetryPath))
                {
                    setCaptchaValue(retryTag, getText());
                }
                // <ReplyMessage>
                else if(isCurrentPath(replyMessagePath) || isCurrentPath(pollReplyMessagePath))
                {
                    setCaptchaValue(replyMessageTag, getText());
                }
                break;
            }
        }
        return true;
    }
    
    /**
     * Returns true unless any exception is raised, in which case it logs and returns false;
     * reaching the end of the document without matching any tag still counts as true.
     */
    public boolean processXmlResponse(final String captchaResponse)
    {
        boolean retval = false;

        try
        {
            retval = true;

            final XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            final XmlPullParser xmlParser = factory.newPullParser();
            xmlParser.setInput(new ByteArrayInputStream(captchaResponse.getBytes()), null);
            boolean inText = false;
            while(xmlParser.getEventType() != XmlPullParser.END_DOCUMENT)
            {
                if(xmlParser.getEventType() == XmlPullParser.START_TAG)
                {
                    path.add(xmlParser.getName());
                }
                else if(xmlParser.getEventType() == XmlPullParser.TEXT
                        || xmlParser.getEventType() == XmlPullParser.ENTITY_REF)
                {
                    // Keeps the latest run of TEXT and ENTITY_REF events joined; a lone newline is
                    // blanked, while other whitespace is kept.
                    final String fragment = xmlParser.getText();
                    text = inText ? text + fragment : fragment;
                    if(text.equals("\n"))
                    {
                        text = "";
                    }
                }
                inText = xmlParser.getEventType() == XmlPullParser.TEXT
                        || xmlParser.getEventType() == XmlPullParser.ENTITY_REF;
                if(!processXml(xmlParser))
                {
                    break;
                }
                // The pop comes after processXml, so the closing element is still in path while
                // its value is stored.
                if(xmlParser.getEventType() == XmlPullParser.END_TAG)
                {
                    path.remove(path.size() - 1);
                }
                // nextToken, unlike next, reports entity references and other tokens one by one,
                // which is why text fragments are joined above.
                xmlParser.nextToken();
            }
        }
        catch(Exception ex)
        {
            ConnectionLog.error("OM.CaptchaMessageParser", ex.getMessage());
            retval = false;
        }

        return retval;
    }

    /**
     * Matches tagName case-insensitively and ignores any other name. Numeric values are trimmed
     * and parsed, so " 201 " gives 201, while "" or "abc" throws NumberFormatException and a null
     * value throws as well; the reply message is stored trimmed.
     */
    protected void setCaptchaValue(final String tagName, final String tagValue)
    {
        ConnectionLog.info("OM.CaptchaMessageParser", new Object[]
                { "Captcha Tag Name: " + tagName + " Captcha Tag value:" + tagValue });
        if(tagName.equalsIgnoreCase(messageTypeTag))
        {
            messageType = Integer.parseInt(tagValue.trim());
        }
        else if(tagName.equalsIgnoreCase(responseCodeTag))
        {
            responseCode = Integer.parseInt(tagValue.trim());
        }
        else if(tagName.equalsIgnoreCase(retryTag))
        {
            retryCount = Integer.parseInt(tagValue.trim());
        }
        else if(tagName.equalsIgnoreCase(replyMessageTag))
        {
            replyMessage = tagValue.trim();
        }
    }
}
