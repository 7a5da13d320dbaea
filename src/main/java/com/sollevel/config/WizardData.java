package com.sollevel.config;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The activation reply of the web wizard: the activation response plus the profile it activates
 * (profile id, PIN) and the job data, whose text holds the UpdateResponse listing the resources.
 */
public class WizardData extends ActivationResponse
{
	private static final String[] profileIdPath = { rootTag, "profile", "profileId" };
	private static final String[] pinPath = { rootTag, "profile", "pin" };
	private static final String[] jobDataPath = { rootTag, "profile", "jobData" };

	private String profileId;
	private String pin;
	private String jobData;

	@Override
	protected boolean processXml(XmlPullParser parser) throws XmlPullParserException
	{
		if (parser.getEventType() == XmlPullParser.END_TAG)
		{
			if (isCurrentPath(profileIdPath))
				profileId = getText();
			else if (isCurrentPath(pinPath))
				pin = getText();
			else if (isCurrentPath(jobDataPath))
				jobData = getText();
		}
		return super.processXml(parser);
	}

	public String getProfileId() { return profileId; }
	public String getPin() { return pin; }
	public String getJobData() { return jobData; }
}
