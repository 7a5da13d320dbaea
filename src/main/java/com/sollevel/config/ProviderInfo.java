package com.sollevel.config;

import com.sollevel.util.StringUtil2;

/**
 * 
 * This class holds information of a single provider.  
 * Variables like host name, country code, default flag,
 * display text are returned with getter methods.
 *
 */
public class ProviderInfo
{
	private String hostName;
	private String isoCountryCode;
	private boolean defaultFlag;
	private ResourceInfo displayResource;
	private String displayText;

	public ProviderInfo(String hName, String isoCode, boolean isDefault)
	{
		hostName = hName;
		isoCountryCode = isoCode;
		defaultFlag = isDefault;
		// displayResource is never null, so the getters and setters below need no null check.
		displayResource = new ResourceInfo();
	}

	ResourceInfo getDisplayResource()
	{
		return displayResource;
	}

	/**
	 * Returns the display text for the provider.  The local text is returned
	 * when it is set and the resource is not marked to use the default;
	 * otherwise the default text is returned.
	 * @return
	 */
	public String getDisplayText() 
	{
		String displayStr;
		String defaultStr = displayResource.getDefaultValue();

		
		// The default text wins when the resource is marked useDefault or the local text is null
		// or empty. For example, useDefault false with displayText "" returns the default.
		if (displayResource.useDefault() || StringUtil2.isNullOrEmpty(displayText))
		{
			displayStr = defaultStr;
		}
		else
		{
			displayStr = displayText;
		}
		
		return displayStr;
	}

	public String getHostName() 
	{
		return hostName;
	}

	public String getIsoCountryCodeString() 
	{
		return isoCountryCode;
	}

	public boolean isDefault() 
	{
		return defaultFlag;
	}

	/**
	 * Sets the default display text for the provider.  
	 * @param defaultText
	 */
	public void setDefaultDisplayText(String defaultText) 
	{
		displayResource.setDefaultValue(defaultText);
	}

	/**
	 * Sets the local text for the provider
	 * @param text
	 */
	public void setDisplayText(String text)
	{
		displayText = text;
	}

	public void setResource(String defaultText, 
			String resourceName, boolean use) 
	{
		displayResource.setResourceId(defaultText);
		displayResource.setResourceFileName(resourceName);
		displayResource.setUseDefault(use);

	}               
}
