/*
 * Reads the status, errMsg and errCode text from a dsRegisterResponse document at each element's
 * end tag and keeps them for the getters.
 */
package com.sollevel.config;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class DsRegisterResponseParser extends XmlParserBase
{
	private final String rootTag = "dsRegisterResponse";
	private final String statusTag = "status";
	private final String errMsgTag = "errMsg";
	private final String errCodeTag = "errCode";

	private final String[] statusPath = { rootTag, statusTag };
	private final String[] errMsgPath = { rootTag, errMsgTag };
	private final String[] errCodePath = { rootTag, errCodeTag };
	
	/**
	 * These start as empty strings, so a getter returns "" for an element the response did not
	 * contain.
	 */
	private String responseStatus = "";
	private String responseErrMsg = "";
	private String responseErrCode = "";

	public String getResponseErrCode()
	{
		return responseErrCode;
	}

	public String getResponseErrMsg()
	{
		return responseErrMsg;
	}

	public String getResponseStatus()
	{
		return responseStatus;
	}

	@Override
	protected boolean processXml(XmlPullParser xpp) throws XmlPullParserException
	{
		switch (xpp.getEventType())
		{
		  case XmlPullParser.END_TAG:
		  {
			if (isCurrentPath(statusPath))
			{
				responseStatus = getText();
			}
			else if (isCurrentPath(errMsgPath))
			{
				responseErrMsg = getText();
			}
			else if (isCurrentPath(errCodePath))
			{
				responseErrCode = getText();
			}
			break;
		  }
		}
		// Always returns true; start tags and other events are ignored.
		return true;
	}	
}
