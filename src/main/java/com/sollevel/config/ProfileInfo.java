/*
 * Reads the profile identity one element at a time, taking each element's text when its end tag
 * arrives. Four fields keep their text as it is, and two are turned into booleans that are true
 * only for "yes". A missing element leaves its string empty or its flag false, so every getter is
 * safe to call once parsing has run.
 */
package com.sollevel.config;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Identity of the installed profile, read from ProfileInfo.xml:
 * ProfileInfo/ProfileID, AccountID, Platform, Version, TestProfile (yes/no) and
 * ReplaceProfile (yes/no).
 */
public class ProfileInfo extends XmlParserBase
{
	public static final ConfigFileName FILE_NAME = new ConfigFileName("ProfileInfo", "XML");

	/**
	 * Each path names a child directly under ProfileInfo; the same element nested any deeper is
	 * not read.
	 */
	private static final String[] profileIdPath = { "ProfileInfo", "ProfileID" };
	private static final String[] accountIdPath = { "ProfileInfo", "AccountID" };
	private static final String[] platformPath = { "ProfileInfo", "Platform" };
	private static final String[] versionPath = { "ProfileInfo", "Version" };
	private static final String[] testProfilePath = { "ProfileInfo", "TestProfile" };
	private static final String[] replaceProfilePath = { "ProfileInfo", "ReplaceProfile" };

	/**
	 * The strings start empty, so an absent element gives "" rather than null.
	 */
	private String profileId = "";
	private String accountId = "";
	private String platform = "";
	private String version = "";
	/**
	 * Both flags start false and are set only when the matching element is present.
	 */
	private boolean testProfile;
	private boolean replaceProfileEnabled;

	@Override
	protected boolean processXml(XmlPullParser parser) throws XmlPullParserException
	{
		if (parser.getEventType() == XmlPullParser.END_TAG)
		{
			// Each end tag matches at most one path, so every field is written only by its own
			// element.
			if (isCurrentPath(profileIdPath))
				profileId = getText();
			else if (isCurrentPath(accountIdPath))
				accountId = getText();
			else if (isCurrentPath(platformPath))
				platform = getText();
			else if (isCurrentPath(versionPath))
				version = getText();
			else if (isCurrentPath(testProfilePath))
				testProfile = getText().equalsIgnoreCase("yes");
			else if (isCurrentPath(replaceProfilePath))
				replaceProfileEnabled = getText().equalsIgnoreCase("yes");
		}
		return true;
	}

	public String getProfileId() { return profileId; }
	public String getAccountId() { return accountId; }
	public String getPlatform() { return platform; }
	public String getVersion() { return version; }
	public boolean isTestProfile() { return testProfile; }
	/**
	 * True only when the ReplaceProfile text read "yes" in some letter case; it is false by
	 * default.
	 */
	public boolean isReplaceProfileEnabled() { return replaceProfileEnabled; }
}
