/*
 * Reads each Network start tag under CMPolicy/AutoRedirect and reports it to the callback as an
 * SSID, a redirect type and an on/off flag. Attributes are read from the start tag because they
 * are available there. A Network without an ssid attribute is skipped.
 */
package com.sollevel.config;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import com.sollevel.policy.AutoRedirectPolicy.RedirectType;

/**
 * Reads the AutoRedirect networks of the CM policy:
 * CMPolicy/AutoRedirect/Network with attributes ssid, type (AM_I_ON) and enabled (true/yes).
 */
public class AutoRedirectParser extends XmlParserBase
{
	private static final String[] networkPath = { "CMPolicy", "AutoRedirect", "Network" };

	private final AutoRedirectCallback callback;

	public interface AutoRedirectCallback
	{
		void addAutoRedirectNetwork(String ssid, RedirectType redirectType, boolean shouldRedirect);
	}

	public AutoRedirectParser(AutoRedirectCallback callback)
	{
		this.callback = callback;
	}

	@Override
	protected boolean processXml(XmlPullParser parser) throws XmlPullParserException
	{
		if (parser.getEventType() == XmlPullParser.START_TAG && isCurrentPath(networkPath))
		{
			String ssid = parser.getAttributeValue(null, "ssid");
			String type = parser.getAttributeValue(null, "type");
			String enabled = parser.getAttributeValue(null, "enabled");
			// Any type other than AM_I_ON, including a missing one, becomes NONE; the match
			// ignores case, so "am_i_on" counts too.
			RedirectType redirectType = RedirectType.NONE;
			if (type != null && type.equalsIgnoreCase(RedirectType.AM_I_ON.name()))
			{
				redirectType = RedirectType.AM_I_ON;
			}
			// A missing value or any other word, such as "1" or "on", leaves the flag false.
			boolean shouldRedirect = enabled != null && (enabled.equalsIgnoreCase("true") || enabled.equalsIgnoreCase("yes"));
			// The callback is given only complete entries, so it never receives a null SSID.
			if (ssid != null)
			{
				callback.addAutoRedirectNetwork(ssid, redirectType, shouldRedirect);
			}
		}
		return true;
	}
}
