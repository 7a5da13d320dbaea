package com.sollevel.config;

import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import android.content.Context;

/**
 * The per-network connection-manager policies of the profile's CMPolicy.xml:
 * CMPolicy/Policy elements, each named by its Name attribute (the network SSID); DoNotShow (yes/no)
 * keeps that network out of the lists shown to the user.
 */
public class CmPolicyConfig extends XmlParserBase
{
	public static final ConfigFileName FILE_NAME = new ConfigFileName("CMPolicy", "XML");
	public static final ConfigFileName CM_POLICY_FILE = FILE_NAME;
	public static final ConfigFileName DEFAULT_POLICY_FILE = new ConfigFileName("DefaultCMPolicy", "XML");

	private static final String[] policyPath = { "CMPolicy", "Policy" };

	private final Map<String, Policy> policies = new HashMap<String, Policy>();

	/**
	 * The policy set for one network: whether the network is kept out of the lists shown to the
	 * user.
	 */
	public static class CmPolicy
	{
		private final String name;
		private final boolean doNotShow;

		CmPolicy(String name, boolean doNotShow)
		{
			this.name = name;
			this.doNotShow = doNotShow;
		}

		public String getName()
		{
			return name;
		}

		public boolean getDoNoShow()
		{
			return doNotShow;
		}
	}

	public static class Policy extends CmPolicy
	{
		Policy(String name, boolean doNotShow)
		{
			super(name, doNotShow);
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
				String doNotShow = parser.getAttributeValue(null, "DoNotShow");
				policies.put(name, new Policy(name, doNotShow != null
						&& (doNotShow.equalsIgnoreCase("yes") || doNotShow.equalsIgnoreCase("true"))));
			}
		}
		return true;
	}
}
