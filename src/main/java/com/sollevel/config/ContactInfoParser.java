/*
 * Reads contact display details from a ContactInformation document. The display attribute comes
 * from the ContactDisplayInfo start tag. The name, company, email, phone, URL and other text come
 * from the end tags of its child elements, and the getters return the last values read.
 */
package com.sollevel.config;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ContactInfoParser extends XmlParserBase
{
	private final String rootTag = "ContactInformation";
	private final String displayInfoTag = "ContactDisplayInfo";
	private final String displayAttr = "display";
	private final String nameTag = "Name";
	private final String companyTag = "Company";
	private final String emailTag = "Email";
	private final String phoneTag = "Phone";
	private final String urlTag = "URL";
	private final String otherTag = "Other";
	
	/**
	 * These fields are static, so every instance shares them and keeps the last parse's values
	 * until another parse overwrites them; an element absent from a document leaves its field null
	 * or at an earlier value.
	 */
	private static String displayAttribute;
	private static String name;
	private static String company;
	private static String email;
	private static String phone;
	private static String url;
	private static String other;
	/**
	 * Parsing never sets this; it starts false and only setContactInfoAvailable changes it.
	 */
	private boolean contactInfoAvailable;
	
	private final String[] contactInfoPath = {rootTag, displayInfoTag};
	private final String[] namePath = {rootTag, displayInfoTag, nameTag};
	private final String[] companyPath = {rootTag, displayInfoTag, companyTag};
	private final String[] emailPath = {rootTag, displayInfoTag, emailTag};
	private final String[] phonePath = {rootTag, displayInfoTag, phoneTag};
	private final String[] urlPath = {rootTag, displayInfoTag, urlTag};
	private final String[] otherPath = {rootTag, displayInfoTag, otherTag};
	
	private String readAttribute(XmlPullParser xpp, String tag)
	{
		String value = null;
		value = xpp.getAttributeValue(null, tag);
		return value;
	}
	
	public String getCompany()
	{
		return company;
	}
	
	/**
	 * Returns the text of the Other element.
	 */
	public String getDescription()
	{
		return other;
	}
	
	public String getEmail()
	{
		return email;
	}
	
	public String getName()
	{
		return name;
	}
	
	public String getPhone()
	{
		return phone;
	}
	
	public String getURL()
	{
		return url;
	}
	
	public boolean isContactInfoAvailable()
	{
		return contactInfoAvailable;
	}
	
	@Override
	protected boolean processXml(XmlPullParser xpp) throws XmlPullParserException 
	{
		boolean success = true;
		switch (xpp.getEventType())
		{
		  case XmlPullParser.START_TAG:
		  {
			if (isCurrentPath(contactInfoPath))
			{
				displayAttribute = readAttribute(xpp, displayAttr);			
			}
			break;
		  }
		  case XmlPullParser.END_TAG:
		  {
			// Text is read at each child's end tag; the paths are distinct, so at most one branch
			// runs per event.
			if (isCurrentPath(namePath))
			{
				name = getText();
			}
			if (isCurrentPath(companyPath))
			{
				company = getText();
			}
			if (isCurrentPath(emailPath))
			{
				email = getText();
			}
			if (isCurrentPath(phonePath))
			{
				phone = getText();
			}
			if (isCurrentPath(urlPath))
			{
				url = getText();
			}
			if (isCurrentPath(otherPath))
			{
				other = getText();
			}
			break;
		  }
		}		
		return true;
	}

	public void setContactInfoAvailable(boolean contactInfoAvailable) 
	{
		this.contactInfoAvailable = contactInfoAvailable;
	}
}
