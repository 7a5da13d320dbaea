package com.sollevel.config;

import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import android.content.Context;

/**
 * The per-network connection-manager policies of the profile's CMPolicy.xml:
 * CMPolicy/Policy elements, each named by its Name attribute (the network SSID), with its other
 * attributes as the policy's settings.
 */
public class CmPolicyConfig extends XmlParserBase
{
	public static final ConfigFileName FILE_NAME = new ConfigFileName("CMPolicy", "XML");
	public static final ConfigFileName CM_POLICY_FILE = FILE_NAME;
	public static final ConfigFileName DEFAULT_POLICY_FILE = new ConfigFileName("DefaultCMPolicy", "XML");

	private static final String[] policyPath = { "CMPolicy", "Policy" };

	private final Map<String, Policy> policies = new HashMap<String, Policy>();

	/**
	 * The policy set for one network.
	 */
	public static class CmPolicy
	{
		private final String name;
		final Map<String, String> settings = new HashMap<String, String>();

		CmPolicy(String name)
		{
			this.name = name;
		}

		public String getName()
		{
			return name;
		}

		public String getSetting(String key)
		{
			return settings.get(key);
		}
	}

	public static class Policy extends CmPolicy
	{
		Policy(String name)
		{
			super(name);
		}
	}

	/**
	 * The policies come only from the file handed to readXML; the context is not needed to read it.
	 */
	public CmPolicyConfig(Context context)
	{
	}

	public void reset()
	{
		policies.clear();
	}

	public Policy getPolicy(String name)
	{
		return name == null ? null : policies.get(name);
	}

	@Override
	protected boolean processXml(XmlPullParser parser) throws XmlPullParserException
	{
		if (parser.getEventType() == XmlPullParser.START_TAG && isCurrentPath(policyPath))
		{
			String name = parser.getAttributeValue(null, "Name");
			if (name != null)
			{
				Policy policy = new Policy(name);
				for (int i = 0; i < parser.getAttributeCount(); i++)
				{
					policy.settings.put(parser.getAttributeName(i), parser.getAttributeValue(i));
				}
				policies.put(name, policy);
			}
		}
		return true;
	}
}
