/*
 * Reads a server reply element by element and keeps its text for the getters. Only end tags are
 * handled, after each element's text is complete. isAuthorized turns the status text into a yes/no
 * answer.
 */
package com.sollevel.config;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The reply of the authorization server:
 * AuthorizationResponse/Status (Authorized or Rejected), Action (switch, disconnect, ...) and,
 * for a profile switch, ProfileId and Pin.
 */
public class ProbePolicy extends XmlParserBase
{
	private static final String[] statusPath = { "AuthorizationResponse", "Status" };
	private static final String[] actionPath = { "AuthorizationResponse", "Action" };
	private static final String[] profileIdPath = { "AuthorizationResponse", "ProfileId" };
	private static final String[] pinPath = { "AuthorizationResponse", "Pin" };

	/**
	 * The fields start as empty strings, so a reply that lacks an element leaves its getter
	 * returning "" rather than null.
	 */
	private String status = "";
	private String action = "";
	private String profileId = "";
	private String pin = "";

	@Override
	protected boolean processXml(XmlPullParser parser) throws XmlPullParserException
	{
		if (parser.getEventType() == XmlPullParser.END_TAG)
		{
			if (isCurrentPath(statusPath))
				status = getText();
			else if (isCurrentPath(actionPath))
				action = getText();
			else if (isCurrentPath(profileIdPath))
				profileId = getText();
			else if (isCurrentPath(pinPath))
				pin = getText();
		}
		return true;
	}

	/**
	 * Ignores case, so "AUTHORIZED" counts as authorized, while "Rejected", any other word or a
	 * missing Status gives false.
	 */
	public boolean isAuthorized()
	{
		return "Authorized".equalsIgnoreCase(status);
	}

	public String getAction()
	{
		return action;
	}

	public String getProfileId()
	{
		return profileId;
	}

	public String getPin()
	{
		return pin;
	}

	@Override
	public String toString()
	{
		// The pin is left out of the log text, while the status, action and profile id are shown.
		return String.format("authorization status=%s action=%s profileId=%s", status, action, profileId);
	}
}
