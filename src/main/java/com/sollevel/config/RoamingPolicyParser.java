package com.sollevel.config;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads the roaming alert policy of PartnerCMPolicy.xml:
 * CMPolicy/RoamingPolicy (attribute alerts yes/no), its Alert elements (attribute authMethod,
 * text = alert text) and the Exclude elements inside an Alert (attributes ssid, bssid).
 */
public class RoamingPolicyParser extends XmlParserBase
{
	private static final String[] policyPath = { "CMPolicy", "RoamingPolicy" };
	private static final String[] alertPath = { "CMPolicy", "RoamingPolicy", "Alert" };
	private static final String[] excludePath = { "CMPolicy", "RoamingPolicy", "Alert", "Exclude" };

	private final RoamingPolicyHandler handler;
	private String authMethod;
	private boolean alertAdded;
	private final StringBuilder alertText = new StringBuilder();

	public interface RoamingPolicyHandler
	{
		void addAlert(String authMethod, String alertText);

		void enableAlerts(boolean enable);

		void exludeNetwork(String authMethod, String ssid, String bssid);
	}

	public RoamingPolicyParser(RoamingPolicyHandler handler)
	{
		this.handler = handler;
	}

	@Override
	protected boolean processXml(XmlPullParser parser) throws XmlPullParserException
	{
		switch (parser.getEventType())
		{
			case XmlPullParser.START_TAG:
				if (isCurrentPath(policyPath))
				{
					String alerts = parser.getAttributeValue(null, "alerts");
					handler.enableAlerts(alerts != null && alerts.equalsIgnoreCase("yes"));
				}
				else if (isCurrentPath(alertPath))
				{
					authMethod = parser.getAttributeValue(null, "authMethod");
					alertText.setLength(0);
					alertAdded = false;
				}
				else if (isCurrentPath(excludePath) && authMethod != null)
				{
					// The alert is added once, before its exclusions, which PartnerPolicy keeps only
					// for an auth method that already has an alert entry.
					if (!alertAdded)
					{
						handler.addAlert(authMethod, alertText.toString().trim());
						alertAdded = true;
					}
					handler.exludeNetwork(authMethod, parser.getAttributeValue(null, "ssid"),
							parser.getAttributeValue(null, "bssid"));
				}
				break;
			case XmlPullParser.TEXT:
				if (isCurrentPath(alertPath))
				{
					alertText.append(parser.getText());
				}
				break;
			case XmlPullParser.END_TAG:
				if (isCurrentPath(alertPath) && authMethod != null && !alertAdded)
				{
					handler.addAlert(authMethod, alertText.toString().trim());
					authMethod = null;
				}
				break;
		}
		return true;
	}
}
