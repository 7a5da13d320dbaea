package com.sollevel.config;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * This parser processes the iSEEL Response xml file. 
 */
public class IseelResponseParser extends XmlParserBase
{
    
    private final String iSeelTag = "iSeelResponse";
	private final String responseCodeTag = "responseCode";
	private final String[] responseCodePath = new String[]{iSeelTag, responseCodeTag};
	
	/**
	 * Stays empty until a responseCode element is parsed.
	 */
	private String responseCode = "";
	
	/**
	 * Get the response code
	 * @return responseCode - the response code
	 */
	public String getResponseCode() 
	{
		return responseCode;
	}

	/**
	 * Process the end tag event and read the response code
	 * @param parser the XML pull parser
	 * @return true upon success
	 * @throws XmlPullParserException
	*/
	protected boolean processXml(XmlPullParser parser) throws XmlPullParserException 
	{
	
		switch(parser.getEventType())
		{
			case XmlPullParser.END_TAG:
			{
				if(isCurrentPath(responseCodePath))
				{
					// Taken at the end tag, once the text is read. If several responseCode
					// elements appear, the last one wins.
					responseCode = getText();
				}
		
				break;
			}
		}
		
		return true;
	}

}
