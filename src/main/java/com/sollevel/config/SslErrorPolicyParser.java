/*
 * Turns each SslError element under CMPolicy/SslErrorPolicy into a call on the SslErrorListener
 * passed to the constructor. The start tag stores the ssid, error and ignore attributes in fields,
 * and the matching end tag converts and reports them. One SslError is therefore reported before
 * the next start tag overwrites the fields.
 */
package com.sollevel.config;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import com.sollevel.policy.SslPolicy.SslErrorType;
import com.sollevel.util.StringUtil2;

public class SslErrorPolicyParser extends XmlParserBase
{
    private final String ignoreKey = "ignore";
    private String ignoreFlag;

    private final String errorKey = "error";
    private String sslErrorType;

    private final String ssidKey = "ssid";
    private String ssid;

    protected final String policyKey = "CMPolicy";
    private final String[] sslErrorPath = {policyKey, "SslErrorPolicy", "SslError"};

    private SslErrorListener listener;

    public SslErrorPolicyParser(SslErrorListener sslErrorListener)
    {
        if (sslErrorListener != null)
            this.listener = sslErrorListener;
    }


    public interface SslErrorListener
    {
        void addSslError(SslErrorType type, String ssid, boolean ignore);
    }

    /**
     * Maps untrusted, expired and invalid, in any case, to their types; null or any other text
     * gives NONE.
     */
    private SslErrorType parseSslError(String errorString)
    {
        if (errorString != null)
        {
            if (errorString.equalsIgnoreCase("untrusted"))
                return SslErrorType.UNTRUSTED;
            if (errorString.equalsIgnoreCase("expired"))
                return SslErrorType.EXPIRED;
            if (errorString.equalsIgnoreCase("invalid"))
                return SslErrorType.INVALID;
        }
        return SslErrorType.NONE;
    }

    @Override
    public boolean processXml(XmlPullParser parser) throws XmlPullParserException
    {
        switch (parser.getEventType())
        {
            case XmlPullParser.START_TAG:
                // Attributes are available at the start tag, so they are saved for the end tag,
                // where the report happens; a self-closing SslError still produces both events.
                if (isCurrentPath(sslErrorPath))
                {
                    ssid = parser.getAttributeValue(null, ssidKey);
                    sslErrorType = parser.getAttributeValue(null, errorKey);
                    ignoreFlag = parser.getAttributeValue(null, ignoreKey);
                }
                break;

            case XmlPullParser.END_TAG:
                if (isCurrentPath(sslErrorPath))
                {
                    // Ignore is true only for "Yes" in any case, and a missing, empty or other
                    // value gives false, e.g. error="Expired" ignore="yes" reports EXPIRED with
                    // ignore true.
                    boolean bIgnore = false;
                    if(!StringUtil2.isNullOrEmpty(ignoreFlag))
                        bIgnore = ignoreFlag.equalsIgnoreCase("Yes");
                    SslErrorType type = parseSslError(sslErrorType);
                    listener.addSslError(type, ssid, bIgnore);
                }
                break;
        }
        return true;
    }
}
