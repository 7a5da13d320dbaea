/*
 * Reads a service-interface XML document in which each Service element carries a Name attribute
 * and holds a URL element, and keeps the URL for each recognised service name. A
 * ServiceInterface/Service start tag remembers its Name in currentServiceName. The later URL end
 * tag uses that name to pick the field that receives getText(), so the Name must be set before its
 * URL closes. getUpdateUrl then joins the stored update URL with query parameters.
 */
package com.sollevel.config;

import java.net.URLEncoder;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import com.sollevel.util.StringUtil2;

public class ServiceInterfaceParser extends XmlParserBase
{
    public static final ConfigFileName FILE_NAME = new ConfigFileName("ServiceInterface", "XML");

    private String updateUrl;
    private String updateStatusUrl;
    private String sqmClientUrl;
    private String sqmConnectionUrl;
    private String sqmConnectionQualityUrl;
    private String sqmUrl;
    private String sqmFhisUrl;
    private String isEelVerificationUrl;
    /**
     * Fallback for sqmFhisUrl when the SQM service's URL text is null or empty.
     */
    private String defaultSqmUrl = "http://datacollector.example/datacollector/rest/sqmservice/sqm-list";
    /**
     * Set at each Service start tag and read at the URL end tag inside it; a Service without a
     * Name attribute leaves it null.
     */
    private String currentServiceName;
    
    
    private final String serviceInterfaceKey = "ServiceInterface";
    private final String serviceKey = "Service";
    private final String nameAttributeKey = "Name";
    private final String urlKey = "URL";
    private final String updateServiceKey = "UpdateService";
    private final String updateStatusKey = "UpdateStatus";
    private final String sqmClientKey = "SQMClient";
    private final String sqmConnectionKey ="SQMConnection";
    private final String sqmKey = "SQM";
    private final String sqmConnectionQualityKey ="SQMConnectionQuality";
    private final String sqmFhisKey ="SQM";
    private final String isEelVerificationKey ="ISEELVerification";
    private final String[] updateServicePath = {serviceInterfaceKey, serviceKey, urlKey};
    private final String[] servicePath = {serviceInterfaceKey, serviceKey};

    @Override
    protected boolean processXml(XmlPullParser parser) throws XmlPullParserException
    {
        switch(parser.getEventType())
        {

            case XmlPullParser.START_TAG:
                // Recording the Name here lets the nested URL, which closes before its Service
                // does, be routed by service name.
                if(isCurrentPath(servicePath))
                    currentServiceName = parser.getAttributeValue(null, nameAttributeKey);
                break;

            case XmlPullParser.END_TAG:
                if(isCurrentPath(updateServicePath)) {
                    // Names are compared case-sensitively with equals, and an unrecognised name
                    // leaves every field unchanged.
                    if(currentServiceName.equals("UpdateService"))
                        updateUrl = getText();
                    else
                    if(currentServiceName.equals("UpdateStatus"))
                        updateStatusUrl = getText();
                    else
                		if(currentServiceName.equals("SQMClient"))
                        	sqmClientUrl = getText();
                    else
                		if(currentServiceName.equals("SQMConnection"))
                        	sqmConnectionUrl = getText();
                    else
                		if(currentServiceName.equals("SQM")) {
                        	// The SQM URL feeds two fields: sqmUrl keeps the text as read, while
                        	// sqmFhisUrl falls back to defaultSqmUrl, so if getText() returns an
                        	// empty string sqmUrl stays empty but sqmFhisUrl becomes the default.
                        	sqmFhisUrl = getText();
                        	sqmUrl = sqmFhisUrl;
                        	if(StringUtil2.isNullOrEmpty(sqmFhisUrl))
                        		sqmFhisUrl = defaultSqmUrl;
                    	}
                    else
                		if(currentServiceName.equals("SQMConnectionQuality"))
                        	sqmConnectionQualityUrl = getText();
                    else
						if(currentServiceName.equals("SQM"))
							sqmUrl = getText();
                		else
                			if(currentServiceName.equals("ISEELVerification"))
                				isEelVerificationUrl  = getText();

                }
                break;
        }
        return true;
    }

    public String getUpdateUrl(String profileId, String companyId, String version, boolean test)
    {
        return updateUrl +"?id=" + URLEncoder.encode(profileId) + "&profileid=" + URLEncoder.encode(companyId) + ".V" + version +"&test="+(test?"true":"false");
    }

    public String getSqmUrl() 
    {
    	return sqmUrl;
    }
    
    public String getSqmClientUrl()
    {
    	 return sqmClientUrl;
    }
    
    public String getSqmConnectionUrl()
    {
    	 return sqmConnectionUrl;
    }
    public String getSqmConnectionQualityUrl()
    {
    	 return sqmConnectionQualityUrl;
    }
    public String getSqmFhisUrl()
    {
    	 return sqmFhisUrl;
    }
    
    public String getISEELVerificationURL() {
    	return isEelVerificationUrl;
    }
}
