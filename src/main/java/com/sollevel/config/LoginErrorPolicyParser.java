/*
 * Turns the LoginErrorPolicy section of a CMPolicy document into LoginErrorRetry rules and hands
 * them to an ErrorPolicyListener as elements close. A top-level Retry element yields one rule,
 * reported through onErrorsFound. Each Network under Networks gathers its nested Retry rules and
 * reports them with its ssid through onNetworkFound. The fields errorRetries, currentRetry and
 * currentSsid carry state between calls of processXml, so events must arrive in document order: a
 * start tag creates the objects that the matching Error and end tags fill in.
 */
package com.sollevel.config;

import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import com.sollevel.util.StringUtil2;

public class LoginErrorPolicyParser extends XmlParserBase
{

    private final String tag = "OM.LoginErrorPolicyXml";
    private final String retryTag = "Retry";
    private final String retryErrorTag = "Error";
    private final String networksTag = "Networks";
    private final String networkTag = "Network";
    private final String networkRetryTag = "Retry";
    private final String networkRetryErrorTag = "Error";

    private final String[] retryPath =
    {
            "CMPolicy", "LoginErrorPolicy", retryTag
    };
    private final String[] retryErrorPath =
    {
            "CMPolicy", "LoginErrorPolicy", retryTag, retryErrorTag
    };
    private final String[] networksPath =
    {
            "CMPolicy", "LoginErrorPolicy", networksTag
    };
    private final String[] networkPath =
    {
            "CMPolicy", "LoginErrorPolicy", networksTag, networkTag
    };
    private final String[] networkRetryPath =
    {
            "CMPolicy", "LoginErrorPolicy", networksTag, networkTag, networkRetryTag
    };
    private final String[] networkRetryErrorPath =
    {
            "CMPolicy", "LoginErrorPolicy", networksTag, networkTag, networkRetryTag, networkRetryErrorTag
    };

    private String currentSsid;
    private String currentType;

    /**
     * Receives each list as soon as it is complete; every call gets a list created for that
     * element alone, and later elements start new lists rather than adding to it.
     */
    public interface ErrorPolicyListener
    {

        public void onErrorsFound(final List<LoginErrorRetry> errorRetries);

        public void onNetworkFound(final String aSsid, final List<LoginErrorRetry> errorRetries);

    };

    List<LoginErrorRetry> errorRetries;
    LoginErrorRetry currentRetry;

    private ErrorPolicyListener listener;

    public LoginErrorPolicyParser(final ErrorPolicyListener aListener)
    {

        errorRetries = null;
        currentRetry = null;
        listener = aListener;
    }

    // 1 for an "am-i-on" retry, 0 otherwise
    private int parseRetryType(final String aType)
    {
        // A null type, which getAttributeValue returns when the attribute is absent, makes
        // equalsIgnoreCase throw NullPointerException.
        int value = 0;
        if (aType.equalsIgnoreCase("am-i-on"))
        {
            value = 1;
        }

        return value;
    }

    @Override
    protected boolean processXml(XmlPullParser aPullParser) throws XmlPullParserException
    {

        int eventType = aPullParser.getEventType();
        String errorString = null;

        switch (eventType)
        {
        case XmlPullParser.START_TAG:
            if (isCurrentPath(retryPath))
            {
                // Each top-level Retry starts a fresh list that ends up holding only this rule, so
                // onErrorsFound is called once per Retry; two sibling Retry elements give two
                // calls with one rule each.
                errorRetries = new ArrayList<LoginErrorRetry>();
                currentRetry = new LoginErrorRetry();
                currentType = aPullParser.getAttributeValue(null, "type");
                currentRetry.retryType = parseRetryType(currentType);
            }
            else if (isCurrentPath(networkPath))
            {
                currentSsid = aPullParser.getAttributeValue(null, "ssid");
                // Starting the list here lets every Retry inside this Network add to it; for
                // example a Retry with type am-i-on and Error 5 followed by a Retry with Error 7
                // reach onNetworkFound as two rules, retryType 1 and 0.
                errorRetries = new ArrayList<LoginErrorRetry>();
            }
            else if (isCurrentPath(networkRetryPath))
            {
                currentRetry = new LoginErrorRetry();
                currentType = aPullParser.getAttributeValue(null, "type");
                currentRetry.retryType = parseRetryType(currentType);
            }
            break;

        case XmlPullParser.END_TAG:
            if (isCurrentPath(retryErrorPath))
            {
                errorString = getText();
                // Codes go into currentRetry before the Retry's end tag adds that object to the
                // list.
                if (!StringUtil2.isNullOrEmpty(errorString))
                    currentRetry.errorCodes.add(Integer.parseInt(errorString));
            }
            else if (isCurrentPath(retryPath))
            {
                errorRetries.add(currentRetry);
                listener.onErrorsFound(errorRetries);
            }
            else if (isCurrentPath(networkPath))
            {
                // A network's rules are reported when the Network closes, not when its Retry does,
                // paired with the ssid read at the Network's start.
                listener.onNetworkFound(currentSsid, errorRetries);
            }
            else if (isCurrentPath(networkRetryPath))
            {
                errorRetries.add(currentRetry);
            }
            else if (isCurrentPath(networkRetryErrorPath))
            {
                errorString = getText();
                if (!StringUtil2.isNullOrEmpty(errorString))
                    currentRetry.errorCodes.add(Integer.parseInt(errorString));
            }
            break;
        default:
            break;
        }

        return true;
    }
}
