/*
 * Reads timeout policies under CMPolicy/TimeoutPolicy and reports them to a TimeoutListener. Each
 * Timeout start tag sets the type and default seconds. Retry tags add retry timeouts to the
 * default or the network list, depending on nesting, and each Network tag sets an SSID-specific
 * timeout. The end of a Network reports that network with the enclosing Timeout's type; the end of
 * the Timeout reports the default values and then resets the working state for the next Timeout.
 */
package com.sollevel.config;

import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import com.sollevel.policy.TimeoutPolicy.TimeoutType;
import com.sollevel.util.NumberUtil;

public class TimeoutPolicyParser extends XmlParserBase
{
    private final String defaultKey = "default";
    private final String typeKey = "type";
    private final String ssidKey = "ssid";

    protected final String policyKey = "CMPolicy";
    /**
     * A Retry directly under the Timeout's RetryAttempts is a default retry; one under
     * Network/RetryAttempts is a network retry.
     */
    private final String[] defaultTimeoutPath = {policyKey, "TimeoutPolicy", "Timeout"};
    private final String[] defaultRetryPath = {policyKey, "TimeoutPolicy", "Timeout", "RetryAttempts", "Retry"};
    private final String[] networkTimeoutPath = {policyKey, "TimeoutPolicy", "Timeout", "Network"};
    private final String[] networkRetryPath = {policyKey, "TimeoutPolicy", "Timeout", "Network", "RetryAttempts", "Retry"};

    private TimeoutListener listener;

    private String ssid;
    private int defaultTimeout;
    private int networkTimeout;
    private TimeoutType timeoutType;

    /**
     * Retry lists are handed to the listener as they are, so each is replaced by a new list rather
     * than cleared before it is refilled.
     */
    private ArrayList<Integer> defaultRetries = new ArrayList<Integer>();
    private ArrayList<Integer> networkRetries = new ArrayList<Integer>();

    public TimeoutPolicyParser(TimeoutListener timeoutListener)
    {
        if (timeoutListener != null)
            this.listener = timeoutListener;
    }

    public interface TimeoutListener
    {
        void addDefaultTimeout(int seconds, TimeoutType type, ArrayList<Integer> retries);
        void addNetworkTimeout(String ssid, int seconds, TimeoutType type, ArrayList<Integer> retries);
    }

    private int readIntAttribute(XmlPullParser parser, String attributeName)
    {
        String value = parser.getAttributeValue(null, attributeName);
        return NumberUtil.getInteger(value);
    }

    /**
     * Compares ignoring case: am-i-on gives AM_I_ON, auth-post-cred gives AUTH_POST_CRED, and null
     * or any other text gives NONE.
     */
    private TimeoutType parseTimeoutType(String typeString)
    {
        TimeoutType type = TimeoutType.NONE;
        if (typeString != null)
        {
            if (typeString.compareToIgnoreCase("am-i-on") == 0)
            {
                type = TimeoutType.AM_I_ON;
            }
            else
            if (typeString.compareToIgnoreCase("auth-post-cred") == 0)
            {
                type = TimeoutType.AUTH_POST_CRED;
            }
        }
        return type;
    }

    /**
     * timeoutType is not touched here; the next Timeout start tag sets it again.
     */
    private void resetState()
    {
        ssid = "";
        defaultTimeout = 0;
        networkTimeout = 0;
        defaultRetries = new ArrayList<Integer>();
        networkRetries = new ArrayList<Integer>();
    }

    @Override
    protected boolean processXml(XmlPullParser parser) throws XmlPullParserException
    {
        switch (parser.getEventType())
        {
            case XmlPullParser.START_TAG:
                if (isCurrentPath(defaultTimeoutPath))
                {
                    timeoutType = parseTimeoutType(parser.getAttributeValue(null, typeKey));
                    defaultTimeout = readIntAttribute(parser, defaultKey);
                }
                else
                if (isCurrentPath(defaultRetryPath))
                {
                    int seconds = readIntAttribute(parser, "timeout");
                    defaultRetries.add(seconds);
                }
                else
                if (isCurrentPath(networkRetryPath))
                {
                    int seconds = readIntAttribute(parser, "timeout");
                    networkRetries.add(seconds);
                }
                else
                if (isCurrentPath(networkTimeoutPath))
                {
                    ssid = parser.getAttributeValue(null, ssidKey);
                    networkTimeout = readIntAttribute(parser, "timeout");
                    // A fresh list per Network keeps this network's retries apart from the
                    // previous network's list, which the listener already holds.
                    networkRetries = new ArrayList<Integer>();
                }
                break;

            case XmlPullParser.END_TAG:
                // Network end tags come before the enclosing Timeout's end, so for a Timeout
                // holding one default Retry and a Network with ssid X and no retries, the listener
                // first gets addNetworkTimeout for X with an empty list and then addDefaultTimeout
                // with the one-element default list.
                if (isCurrentPath(networkTimeoutPath))
                {
                    listener.addNetworkTimeout(ssid, networkTimeout, timeoutType, networkRetries);
                }
                if (isCurrentPath(defaultTimeoutPath))
                {
                    // Reporting has to come before resetState, which would otherwise pass zero and
                    // fresh empty lists.
                    listener.addDefaultTimeout(defaultTimeout, timeoutType, defaultRetries);
                    resetState();
                }
                break;
        }
        return true;
    }
}
