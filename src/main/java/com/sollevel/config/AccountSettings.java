package com.sollevel.config;

import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The account fields the profile sets up, read from Accounts.xml:
 * <pre>
 * Accounts (attributes AuthFormat, ACAEnabled, PreAuthValidation yes/no, ResourceFile, AllowEditCache yes/no)
 *   Description (ResourceID)                      text: account description
 *   Prefix   (Show, Use, Modify, UseDefault, ResourceID, Label)   text: the prefix
 *   Username (Modify, UseDefault, ResourceID, Label)               text: the default user name
 *   Password (Modify, UseDefault, ResourceID, Label)               text: the default password
 *   Domain   (Show, Modify, UseDefault, ResourceID, Label)
 *     Value                                        text: one domain of the list
 * </pre>
 * Show, Use, Modify, AllowEditCache default to yes; UseDefault, ACAEnabled and PreAuthValidation
 * to no. A label with UseDefault yes keeps the app's own label.
 */
public class AccountSettings extends XmlParserBase
{
	public static final ConfigFileName FILE_NAME = new ConfigFileName("Accounts", "XML");

	private static final String rootTag = "Accounts";
	private static final String[] rootPath = { rootTag };
	private static final String[] descriptionPath = { rootTag, "Description" };
	private static final String[] prefixPath = { rootTag, "Prefix" };
	private static final String[] usernamePath = { rootTag, "Username" };
	private static final String[] passwordPath = { rootTag, "Password" };
	private static final String[] domainPath = { rootTag, "Domain" };
	private static final String[] domainValuePath = { rootTag, "Domain", "Value" };

	/**
	 * The settings of one field of the account form.
	 */
	private static class Field
	{
		boolean show = true;
		boolean modify = true;
		boolean useDefaultLabel = false;
		String resourceId = "";
		String label = "";
		String value = "";

		void read(XmlPullParser xpp, XmlParserBase parser)
		{
			show = flag(xpp.getAttributeValue(null, "Show"), true);
			modify = flag(xpp.getAttributeValue(null, "Modify"), true);
			useDefaultLabel = parser.useDefaultResourceValue(xpp);
			resourceId = text(xpp.getAttributeValue(null, "ResourceID"));
			label = text(xpp.getAttributeValue(null, "Label"));
		}
	}

	private String authFormat = "";
	private boolean acaEnabled;
	private boolean preAuthValidationEnabled;
	private String resourceFilename = "";
	private boolean allowEditCache = true;
	private String description = "";
	private String descriptionResourceId = "";
	private boolean usingPrefix = false;

	private final Field prefix = new Field();
	private final Field username = new Field();
	private final Field password = new Field();
	private final Field domain = new Field();
	private ArrayList<String> domainList = new ArrayList<String>();
	/** Set for auto-assigned credentials, whose domain is the one assigned with them. */
	private boolean domainAssigned = false;

	private static boolean flag(String value, boolean defaultValue)
	{
		return value == null ? defaultValue : value.equalsIgnoreCase("yes");
	}

	private static String text(String value)
	{
		return value == null ? "" : value;
	}

	@Override
	protected boolean processXml(XmlPullParser xpp) throws XmlPullParserException
	{
		switch (xpp.getEventType())
		{
			case XmlPullParser.START_TAG:
				if (isCurrentPath(rootPath))
				{
					authFormat = text(xpp.getAttributeValue(null, "AuthFormat"));
					acaEnabled = flag(xpp.getAttributeValue(null, "ACAEnabled"), false);
					preAuthValidationEnabled = flag(xpp.getAttributeValue(null, "PreAuthValidation"), false);
					resourceFilename = text(xpp.getAttributeValue(null, "ResourceFile"));
					allowEditCache = flag(xpp.getAttributeValue(null, "AllowEditCache"), true);
				}
				else if (isCurrentPath(descriptionPath))
				{
					descriptionResourceId = text(xpp.getAttributeValue(null, "ResourceID"));
				}
				else if (isCurrentPath(prefixPath))
				{
					prefix.read(xpp, this);
					usingPrefix = flag(xpp.getAttributeValue(null, "Use"), true);
				}
				else if (isCurrentPath(usernamePath))
				{
					username.read(xpp, this);
				}
				else if (isCurrentPath(passwordPath))
				{
					password.read(xpp, this);
				}
				else if (isCurrentPath(domainPath))
				{
					domain.read(xpp, this);
					domainList = new ArrayList<String>();
				}
				break;
			case XmlPullParser.END_TAG:
				if (isCurrentPath(descriptionPath))
					description = getText();
				else if (isCurrentPath(prefixPath))
					prefix.value = getText();
				else if (isCurrentPath(usernamePath))
					username.value = getText();
				else if (isCurrentPath(passwordPath))
					password.value = getText();
				else if (isCurrentPath(domainValuePath) && getText().length() > 0)
					domainList.add(getText());
				break;
		}
		return true;
	}

	/**
	 * For auto-assigned (ACA) credentials the user name, password and domain come from the
	 * credentials stored with the assignment, so every field reads its stored value and none is
	 * shown with a configured list; only the prefix, ACA and pre-auth settings, the auth format
	 * and the resource file are taken over. The assigned domain counts as the configured one, so
	 * the NAI keeps it.
	 */
	public void setUpAutoAssignedAccounts(boolean hasPrefix, String prefixValue, boolean hasUserName,
			boolean isAcaEnabled, boolean isPreAuthValidationEnabled, String format, String resourceFile)
	{
		usingPrefix = hasPrefix;
		prefix.show = hasPrefix;
		prefix.modify = true;
		prefix.value = text(prefixValue);
		// The stored user name is read whether or not one has been assigned yet (hasUserName).
		username.modify = true;
		password.modify = true;
		domain.modify = true;
		domain.show = true;
		domainList = new ArrayList<String>();
		domainAssigned = true;
		allowEditCache = true;
		acaEnabled = isAcaEnabled;
		preAuthValidationEnabled = isPreAuthValidationEnabled;
		authFormat = text(format);
		resourceFilename = text(resourceFile);
	}

	public ArrayList<String> getDomainList() { return domainList; }
	public boolean isDomainConfigured() { return domainAssigned || !domainList.isEmpty(); }

	public boolean allowModifyPrefix() { return prefix.modify; }
	public boolean allowModifyUsername() { return username.modify; }
	public boolean allowModifyPassword() { return password.modify; }
	public boolean allowModifyDomain() { return domain.modify; }
	public boolean allowEditCache() { return allowEditCache; }

	public boolean showPrefix() { return prefix.show; }
	public boolean usingPrefix() { return usingPrefix; }
	public boolean showDomain() { return domain.show; }

	public String getPrefix() { return prefix.value; }
	public String usernameDefaultValue() { return username.value; }
	public String passwordDefaultValue() { return password.value; }

	public boolean allowDefaultPrefixlabel() { return prefix.useDefaultLabel; }
	public boolean allowDefaultUserlabel() { return username.useDefaultLabel; }
	public boolean allowDefaultPasswordlabel() { return password.useDefaultLabel; }
	public boolean allowDefaultDomainlabel() { return domain.useDefaultLabel; }

	public String prefixDisplayText() { return prefix.label; }
	public String usernameDisplayText() { return username.label; }
	public String passwordDispalyText() { return password.label; }
	public String domainDisplayText() { return domain.label; }

	public String getPrefixResourceId() { return prefix.resourceId; }
	public String getUsernameResourceId() { return username.resourceId; }
	public String getPasswordResourceId() { return password.resourceId; }
	public String getDomainResourceId() { return domain.resourceId; }

	public String getAccountDescription() { return description; }
	public String getAccDescriptionResourceId() { return descriptionResourceId; }

	public String getAuthFormat() { return authFormat; }
	public boolean getIsAcaEnabled() { return acaEnabled; }
	public boolean getIsPreAuthValidationEnabled() { return preAuthValidationEnabled; }
	public String getResourceFilename() { return resourceFilename; }
}
