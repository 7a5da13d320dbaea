/*
 * Parses a WISPr gateway block out of captive-portal HTML into a GisMessage, using a forgiving
 * hand-written scanner. parse copies the input from the first "<WISPAccessGatewayParam" into the
 * shared buffer field. Every helper reads and consumes from the front of that buffer, so the order
 * of the calls is the order in which text is eaten. setGISTagValue sends each leaf element's text
 * to the GisMessage setter that matches its name. extractWISPrParams is a separate substring cut
 * that touches neither the buffer nor the message.
 */
package com.sollevel.auth.gis.message;

import com.sollevel.util.OmLogger;
import com.sollevel.util.StringUtil2;

public class GISMessageParser
{
    /**
     * Created by initialize() and filled by setGISTagValue. A second parse on the same instance
     * writes into this same object, so values from an earlier call remain unless they are
     * overwritten.
     */
    protected GisMessage gisMessage;
    /**
     * Holds the unconsumed remainder of the input. It is null until parse assigns it, so the
     * helpers only work once parse is running.
     */
    protected String buffer = null;

    /**
     * Set to the name of the element directly inside the gateway element, for example Redirect in
     * <WISPAccessGatewayParam><Redirect>.
     */
    protected String currentTag = "";

    public GISMessageParser()
    {
        initialize();
    }

    @Override
    public String toString()
    {
        if (gisMessage != null)
        {
            return gisMessage.toString();
        }
        return "";
    }

    /**
     * The constructor calls this method, so an override runs before the subclass's own constructor
     * body.
     */
    protected void initialize()
    {
        gisMessage = new GisMessage();
    }

    /**
     * Returns true only when the closing gateway tag follows a complete inner element. Null, empty
     * or tagless input, a malformed start, or any exception gives false, but message fields set
     * before a failure stay set.
     */
    public boolean parse(String strBuffer)
    {
        try
        {
            OmLogger.info("OM.GISMessageParser", "Start GISMessageParser.Parse");
            final String strGISMessageStartTag = "<WISPAccessGatewayParam";
            String strGISMessageEndTag = "</WISPAccessGatewayParam";
            int openTagStartingIndex = 0;

            if ((strBuffer == null) || (strBuffer == ""))
            {
                return false;
            }

            openTagStartingIndex = strBuffer.indexOf(strGISMessageStartTag);
            if (openTagStartingIndex < 0)
            {
                OmLogger.info("OM.GISMessageParser", "Start Tag not found");
                return false;
            }

            // The buffer now starts exactly at the start tag, so the first pass matches it. The
            // else branch below matters only when a block ends without its closing tag and
            // scanning goes on to look for another start tag.
            buffer = strBuffer.substring(openTagStartingIndex);

            boolean isGISParseComplete = false;

            while (!isGISParseComplete && buffer.length() > 0)
            {
                if (compareBuffer(strGISMessageStartTag) == true)
                {
                    // Skip the rest of the start tag, including any attributes.
                    skipWhitespace();
                    skipPastChar('>');
                    skipInnerspace();
                    if (compareBuffer("<") == false)
                    {
                        return isGISParseComplete;
                    }

                    //Read the tag name
                    String tagName = readTagName();
                    // compareBuffer already consumed the '<', so this is the name of the first
                    // inner element, for example Redirect. That name becomes the end marker of the
                    // loop below.
                    if (tagName.length() > 0)
                    {
                        currentTag = tagName;
                    }
                    else
                    {
                        return isGISParseComplete;
                    }
                    skipWhitespace();
                    if (compareBuffer(">") == false)
                    {
                        return isGISParseComplete;
                    }
                    skipInnerspace();

                    // No '>' is appended here, so the loop stops after consuming "</Redirect" and
                    // leaves its '>' for the check after the loop.
                    String endTag = "</" + tagName;
                    while (buffer.length() > 0 && compareBuffer(endTag) == false)
                    {
                        if (compareBuffer("<") == true)
                        {
                            tagName = readTagName();
                            if (tagName.length() > 0)
                            {
                                //  Skip the whitespace between the TagName and the possible ending tag.
                                skipWhitespace();
                                //  Is it an ending tag?
                                if (compareBuffer("/>") == true)
                                {
                                    // A self-closing leaf such as "<LoginURL />" is stored with an
                                    // empty value.
                                    setGISTagValue(unescapeXml(tagName), "");
                                }
                                else
                                {
                                    if (compareBuffer(">") == true)
                                    {
                                        //  Read the tag value as accurately as possible, given the HTML on the page.
                                        String TagValue = "";
                                        // Ends once "</" is found, which is consumed, once some
                                        // text has been collected, or when nothing more can be read.
                                        while (buffer.length() > 0 && compareBuffer("</") == false && TagValue == "")
                                        {
                                            int lengthBefore = buffer.length();
                                            String tagValuePart = readUntilChar('<');
                                            if (tagValuePart.length() > 0)
                                            {
                                                TagValue += unescapeXml(tagValuePart);
                                            }

                                            // CDATA content is taken up to its first ']', and
                                            // skipPastChar drops the remaining "]]>". For example,
                                            // <![CDATA[a&lt;b]]> gives "a<b".
                                            if (compareBuffer("<![CDATA["))
                                            {
                                                tagValuePart = readUntilChar(']');
                                                TagValue = unescapeXml(TagValue + tagValuePart);
                                                skipPastChar('>');
                                            }
                                            // Stops an endless loop. With a buffer of "<b>x</b>",
                                            // readUntilChar returns "" and nothing above consumes
                                            // anything.
                                            if (buffer.length() == lengthBefore)
                                            {
                                                break;
                                            }
                                        }
                                        // Empty text is not stored, so "<NextURL></NextURL>"
                                        // leaves the message field unchanged.
                                        if (TagValue.length() > 0)
                                        {
                                            setGISTagValue(tagName, TagValue.trim());
                                        }
                                        // Drops the rest of the leaf's closing tag, for example
                                        // "LoginURL>" after the "</" consumed above.
                                        skipPastChar('>');
                                    }
                                }
                            }
                        }
                        else
                        {
                            buffer = buffer.substring(1);
                        }
                        skipInnerspace();
                    }
                    // Consumes the '>' of the inner element's closing tag. Only after that does a
                    // following "</WISPAccessGatewayParam" prefix mark the parse complete;
                    // otherwise the outer loop keeps scanning.
                    if (compareBuffer(">") == true)
                    {
                        skipInnerspace();
                        if (compareBuffer(strGISMessageEndTag) == true)
                        {
                            isGISParseComplete = true;
                        }
                    }
                }
                else
                {
                    buffer = buffer.substring(1); // Remove the first char
                }

            }
            OmLogger.info("OM.GISMessageParser", "End GISMessageParser.Parse");
            return isGISParseComplete;
        }
        catch (Exception e)
        {
            OmLogger.error("OM.GISMessageParser", "Exception: " + e.getMessage());
        }
        return false;
    }



    /**
     * Takes and consumes the characters before the first whitespace or '>'. The buffer
     * "LoginURL>http..." gives "LoginURL" and leaves ">http...". It returns "" and consumes
     * nothing when the buffer is empty or already starts with whitespace or '>'.
     */
    private String readTagName()
    {
        int i = 0;
        String tagName;
        while ((buffer.length() - i) > 0)
        {
            if (Character.isWhitespace(buffer.charAt(i)))
            {
                break;
            }
            else if (buffer.charAt(i) == '>')
            {
                break;
            }
            else
            {
                i += 1;
            }
        }
        if (i == 0)
        {
            tagName = "";
        }
        else
        {
            tagName = buffer.substring(0, i);
            buffer = buffer.substring(i);
        }
        return tagName;
    }

    /**
     * Returns and consumes everything before the first terminator and leaves the terminator at the
     * front. With no terminator it takes the rest and empties the buffer. The buffer "abc<d" with
     * '<' gives "abc" and leaves "<d".
     */
    private String readUntilChar(char terminator)
    {
        int i = 0;
        String tagValue;
        while ((buffer.length() - i) > 0)
        {
            if (buffer.charAt(i) == terminator)
            {
                break;
            }
            else
            {
                i += 1;
            }
        }
        if (i == 0)
        {
            tagValue = "";
        }
        else
        {
            tagValue = buffer.substring(0, i);
            buffer = buffer.substring(i);
        }
        return tagValue;
    }

    /**
     * &amp; is replaced last so that "&amp;lt;" yields "&lt;" rather than "<".
     */
    String unescapeXml(String escapedValue)
    {
        String result;
        String value = escapedValue;
        // Each form with a semicolon is replaced before the same form without one; otherwise
        // "&#60;" would become "<;".
        result = value.replace("&lt;", "<").replace("&#60;", "<").replace("&#60", "<").replace("&#x3C;", "<").replace("&#x3C", "<").replace("&#x3c;", "<").replace("&#x3c", "<");
        result = result.replace("&gt;", ">").replace("&#62;", ">").replace("&#62", ">").replace("&#x3E;", ">").replace("&#x3E", ">").replace("&#x3e;", ">").replace("&#x3e", ">");
        result = result.replace("&apos;", "'").replace("&#39;", "'").replace("&#39", "'").replace("&#x27;", "'").replace("&#x27", "'");
        result = result.replace("&quot;", "\"").replace("&#34;", "\"").replace("&#34", "\"").replace("&#x22;", "\"").replace("&#x22", "\"");
        // "&#38;" and "&amp;" are first turned into "&#38", so the final replacement turns all of
        // them into "&" in one step.
        result = result.replace("&#38;", "&#38").replace("&amp;", "&#38").replace("&#x26;", "&").replace("&#x26", "&").replace("&#38", "&");
        return result;
    }

    /**
     * Cuts the raw gateway block out of the HTML, from the '<' of the opening tag through the
     * first '>' after the closing tag name, with no parsing or unescaping. For
     * "x<WISPAccessGatewayParam v='1'><A/></WISPAccessGatewayParam >y" it returns everything
     * except the x and the y. Null or empty input, or a missing start tag, closing tag or final
     * '>', gives "".
     */
    String extractWISPrParams(String captivePortalHTML)
    {
        String ret = "";
        if (StringUtil2.isNullOrEmpty(captivePortalHTML))
        {
            return ret;
        }

        String startTag = "<WISPAccessGatewayParam";
        String openTag = "</WISPAccessGatewayParam";

        int startPos = captivePortalHTML.indexOf(startTag);
        if (startPos < 0)
        {
            return ret;
        }

        int startPos2 = captivePortalHTML.indexOf('<', startPos);
        if (startPos2 < 0)
        {
            return ret;
        }
        int endPos = captivePortalHTML.indexOf(openTag, (startPos2 + 1));
        if (endPos < 0)
        {
            return ret;
        }
        // The block ends at the first '>' after the closing tag name.
        int closeTagEndPos = captivePortalHTML.indexOf('>', endPos + openTag.length()) + 1;  // Don't miss the closing >
        // indexOf's -1 becomes 0 after the + 1, so this check catches a closing tag with no '>'
        // after it.
        if (closeTagEndPos <= 0)
        {
            return ret;
        }
        ret = captivePortalHTML.substring(startPos2, closeTagEndPos);

        return ret;
    }

    /**
     * Returns true and cuts cmp off the front of the buffer when the buffer starts with it; on no
     * match the buffer is untouched, and an empty buffer never matches. When cmp is longer than
     * what is left, a remainder that is a prefix of cmp also counts: the buffer "</WISP" matches
     * "</WISPAccessGatewayParam" and is emptied. Matching is case-sensitive.
     */
    protected Boolean compareBuffer(String cmp)
    {
        // Check if we are at the end of the buffer...
        int bufferLeft = buffer.length();

        if (bufferLeft <= 0)
        {
            return false;
        }

        // Do we have at least as much left in the buffer as we are trying to compare?
        if (cmp.length() <= buffer.length())
        {
            //compare the left-most characters in the buffer
            if (buffer.startsWith(cmp))
            {
                // Cut it off, and return true...
                buffer = buffer.substring(cmp.length());
                return true;
            }
        }
        else if (cmp.startsWith(buffer))
        {
            buffer = "";
            return true;
        }
        return false;
    }

    public GisMessage getGISMessage()
    {
        return gisMessage;
    }

    /**
     * Sends a leaf to the GisMessage setter whose name matches, ignoring case; unknown names are
     * only logged. Delay, MessageType and ResponseCode go through Integer.parseInt, so an empty or
     * non-numeric value throws NumberFormatException, which parse catches and reports as false.
     */
    protected void setGISTagValue(String strTagName, String strTagValue)
    {
        OmLogger.info("OM.GISMessageParser", "GIS Tag Name: " + strTagName + " GIS Tag value:" + strTagValue);
        if (strTagName.equalsIgnoreCase("AccessProcedure") == true)
        {
            gisMessage.setAccessProcedure(strTagValue);
        }
        else if (strTagName.equalsIgnoreCase("AccessLocation") == true)
        {
            gisMessage.setAccessLocation(strTagValue);
        }
        else if (strTagName.equalsIgnoreCase("LocationName") == true)
        {
            gisMessage.setLocationName(strTagValue);
        }
        else if (strTagName.equalsIgnoreCase("LoginURL") == true)
        {
            gisMessage.setLoginURL(strTagValue);
        }
        else if (strTagName.equalsIgnoreCase("AbortLoginURL") == true)
        {
            gisMessage.setAbortLoginURL(strTagValue);
        }
        else if (strTagName.equalsIgnoreCase("LoginResultsURL") == true)
        {
            gisMessage.setLoginResultsURL(strTagValue);
        }
        else if (strTagName.equalsIgnoreCase("NextURL") == true)
        {
            gisMessage.setNextURL(strTagValue);
        }
        else if (strTagName.equalsIgnoreCase("LogoffURL") == true)
        {
            gisMessage.setLogoffURL(strTagValue);
        }
        else if (strTagName.equalsIgnoreCase("Delay") == true)
        {
            strTagValue = strTagValue.trim();
            gisMessage.setDelay(Integer.parseInt(strTagValue));
        }
        else if (strTagName.equalsIgnoreCase("MessageType") == true)
        {
            strTagValue = strTagValue.trim();
            int msgType = Integer.parseInt(strTagValue);
            gisMessage.setMessageType(msgType);
        }
        else if (strTagName.equalsIgnoreCase("ResponseCode") == true)
        {
            strTagValue = strTagValue.trim();
            int responseCode = Integer.parseInt(strTagValue);
            gisMessage.setResponseCode(responseCode);
        }
        else if (strTagName.equalsIgnoreCase("RedirectionURL") == true)
        {
            gisMessage.setRedirectionURL(strTagValue);
        }
        else if (strTagName.equalsIgnoreCase("ReplyMessage") == true)
        {
            gisMessage.setReplyMessage(strTagValue);
        }
    }

    // Skips all spaces, tabs or comments between attributes/values.
    protected void skipInnerspace()
    {
        // Repeats until a pass removes neither a comment nor whitespace, so "  <!-- a --> <!-- b
        // -->x" is reduced to "x". If neither "-->" nor a trailing piece of it is ever found,
        // substring(1) ends up running on an empty buffer and throws, and parse catches that.
        boolean found = false;
        do
        {
            found = false;
            // Are we starting a comment?
            if (compareBuffer("<!--") == true)
            {
                // Yes, find the endcomment.
                while (compareBuffer("-->") == false)
                {
                    // Cut off the first charactor and look further into the buffer...
                    buffer = buffer.substring(1);
                }
                found = true;
            }
            if (skipWhitespace() == true)
            {
                found = true;
            }
        }
        while (found == true && buffer.length() > 0);
    }

    /**
     * Drops characters up to and including the first findChar, or empties the buffer if there is
     * none. The buffer " a='1'>rest" with '>' leaves "rest".
     */
    protected void skipPastChar(char findChar)
    {
        // Nothing to skip in an empty buffer.
        if (buffer.length() > 0)
        {
            // Keep looking until we find the charactor.
            while (buffer.length() > 0 && buffer.charAt(0) != findChar)
            {
                buffer = buffer.substring(1);
            }
            // Skip that last one found.
            if (buffer.length() > 0)
            {
                buffer = buffer.substring(1);
            }
        }
    }

    /**
     * skipInnerspace uses the returned flag to decide whether to loop again.
     */
    protected Boolean skipWhitespace()
    {
        boolean skipped = false;
        while (buffer.length() > 0 && Character.isWhitespace(buffer.charAt(0)))
        {
            buffer = buffer.substring(1);
            skipped = true;
        }
        return skipped;
    }
}
