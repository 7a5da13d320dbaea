package com.sollevel.config;

/**
 * A localizable text named in a configuration file: the resource id and the resource file that
 * hold the localized text, the default text, and whether the default is to be used instead.
 */
public class ResourceInfo
{
	private String resourceId;
	private String resourceFileName;
	private String defaultValue;
	private boolean useDefault;

	public String getResourceId()
	{
		return resourceId;
	}

	public void setResourceId(String resourceId)
	{
		this.resourceId = resourceId;
	}

	public String getResourceFileName()
	{
		return resourceFileName;
	}

	public void setResourceFileName(String resourceFileName)
	{
		this.resourceFileName = resourceFileName;
	}

	public String getDefaultValue()
	{
		return defaultValue;
	}

	public void setDefaultValue(String defaultValue)
	{
		this.defaultValue = defaultValue;
	}

	public boolean useDefault()
	{
		return useDefault;
	}

	public void setUseDefault(boolean useDefault)
	{
		this.useDefault = useDefault;
	}
}
