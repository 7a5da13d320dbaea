package com.sollevel.sqm;

import java.util.HashMap;

/**
 * Attribute map of an SQM record. getAttribute gives the value escaped for an XML element body;
 * getRawAttribute gives it as stored.
 */
public class SqmBaseRecord extends HashMap<String, String>
{
	public void setAttribute(String attrName, String attrValue)
	{
		put(attrName, attrValue);
	}

	public boolean containsAttribute(String attrName)
	{
		return containsKey(attrName);
	}

	public String getAtrributeValue(String attrName)
	{
		return get(attrName);
	}

	public String getRawAttribute(String attrName)
	{
		return get(attrName);
	}

	/**
	 * Appends the attribute as an element, escaped as getAttribute gives it; a null or empty
	 * value is left out.
	 */
	protected void addAttribute(StringBuffer sb, String attrName)
	{
		String value = getAttribute(attrName);
		if (value != null && value.length() > 0)
		{
			sb.append(String.format("<%s>%s</%s>\n", attrName, value, attrName));
		}
	}

	public String getAttribute(String attrName)
	{
		String value = get(attrName);
		if (value == null)
		{
			return null;
		}
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++)
		{
			char c = value.charAt(i);
			switch (c)
			{
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&apos;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
