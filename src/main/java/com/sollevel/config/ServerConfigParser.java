/*
 * Reads a server configuration XML document into one string field per configured server or default
 * ID. processXml handles one pull-parser event per call: it ignores start tags and, on each end
 * tag whose element path matches one of the two-level path arrays, stores getText() in the
 * matching field. Fields stay null until their element closes, and a repeated element overwrites
 * the earlier value. The getters return whatever has been stored so far, so they are meaningful
 * once the whole document has gone through processXml.
 */
package com.sollevel.config;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ServerConfigParser extends XmlParserBase
{
    /**
     * Each of these fields holds the text of one ServerConfig child element and is null when that
     * element does not appear; gcmRegistrationServer is filled from the PushRegistrationServer
     * element, not from an element of its own name.
     */
    private String profileServer;
    private String gcmRegistrationServer;
    private String dataCollector;
    private String activationServer;
    private String defaultProfileId;
    private String defaultCompanyId;
    private String hotspotFinderHostName;
    private String isEelVerificationUrl;
    private String kronosRestServer;
    private String kronosDnsServer;
    private String logServiceServer;
    private String amiPassServer;
    private String aidServer;
    private String oaaServer;

    /**
     * Element names used to build the two-level path arrays below.
     */
    private final String serverConfigKey = "ServerConfig";
    private final String profileServerKey = "ProfileServer";
    private final String pushRegistrationServerKey = "PushRegistrationServer";
    private final String dataCollectorServerKey = "DataCollectorServer";
    private final String activationServerKey = "ActivationServer";
    private final String defaultProfileIdKey = "DefaultProfileID";
    private final String defaultCompanyIdKey = "DefaultCompanyID";
    private final String hotspotFinderHostKey = "HotspotFinderDefaultHostName";
    private final String rtnDnsHostKey = "RtnDnsHostName";
    private final String rtnKeyExchangeUrlKey ="RtnKeyExchangeURL";
    private final String rtnCdbUploadUrlKey = "RtnCdbUploadURL";
    private final String isEelVerificationUrlKey ="ISEELVerificationURL";
    private final String kronosServerKey ="KronosServer";
    private final String kronosDnsServerKey ="KronosDnsServer";
    private final String amIOnUrlKey = "AmIOnUrl";
    private final String logServiceServerKey = "LogServiceServer";
    private final String amiPassServerKey = "AmiPassServer";
    private final String aidServerKey = "AidServer";
    private final String oaaServerKey = "OAAServer";

    /**
     * Each path lists element names from the root element downward, e.g. ServerConfig then
     * ProfileServer, which is the nesting processXml compares against through isCurrentPath.
     */
    private final String[] profileServerPath = {serverConfigKey, profileServerKey};
    private final String[] pushRegistrationServerPath = {serverConfigKey, pushRegistrationServerKey};
    private final String[] dataCollectorServerPath = {serverConfigKey, dataCollectorServerKey};
    private final String[] activationServerPath = {serverConfigKey, activationServerKey};
    private final String[] defaultProfileIdPath = {serverConfigKey, defaultProfileIdKey};
    private final String[] defaultCompanyIdPath = {serverConfigKey, defaultCompanyIdKey};
    private final String[] hotspotFinderHostPath = {serverConfigKey, hotspotFinderHostKey};
    private final String[] isEelVerificationUrlPath = {serverConfigKey, isEelVerificationUrlKey};
    private final String[] kronosServerPath = {serverConfigKey, kronosServerKey};
    private final String[] kronosDnsServerPath = {serverConfigKey, kronosDnsServerKey};
    private final String[] logServiceServerPath = {serverConfigKey, logServiceServerKey};
    private final String[] amiPassServerPath = {serverConfigKey, amiPassServerKey};
    private final String[] aidServerPath = {serverConfigKey, aidServerKey};
    private final String[] oaaServerPath = {serverConfigKey, oaaServerKey};

    @Override
    protected boolean processXml(XmlPullParser parser)
    {
        try
        {
            // Only the event type is inspected here, and getEventType is the call in this try
            // block that declares XmlPullParserException.
            int type = parser.getEventType();
            switch(type)
            {
                // Start tags carry nothing this parser needs, because every value is element text
                // read at the closing tag.
                case XmlPullParser.START_TAG:
                    break;

                case XmlPullParser.END_TAG:
                    // The paths are all distinct, so at most one branch fires per end tag and the
                    // order of the branches does not change the result.
                    if (isCurrentPath(profileServerPath))
                    {
                        profileServer = getText();
                    }
                    else if(isCurrentPath(dataCollectorServerPath))
                    {
                        dataCollector = getText();
                    }
                    else if(isCurrentPath(activationServerPath))
                    {
                        activationServer = getText();
                    }
                    else if(isCurrentPath(defaultProfileIdPath))
                    {
                        defaultProfileId = getText();
                    }
                    else if(isCurrentPath(defaultCompanyIdPath))
                    {
                        defaultCompanyId = getText();    
                    }
                    else if(isCurrentPath(hotspotFinderHostPath))
                    {
                        hotspotFinderHostName = getText();    
                    }
                    else if(isCurrentPath(pushRegistrationServerPath))
                    {
                        // PushRegistrationServer text lands in gcmRegistrationServer, which
                        // getGcmRegistrationServer returns.
                        gcmRegistrationServer = getText();
                    }
                    else if(isCurrentPath(isEelVerificationUrlPath))
                    {
                        isEelVerificationUrl = getText();
                    }
                    else if(isCurrentPath(kronosServerPath))
                    {
                        kronosRestServer = getText();
                    }
                    else if(isCurrentPath(kronosDnsServerPath))
                    {
                        kronosDnsServer = getText();
                    }
                    else if(isCurrentPath(logServiceServerPath))
                    {
                        logServiceServer = getText();
                    }
                    else if(isCurrentPath(amiPassServerPath))
                    {
                        amiPassServer = getText();
                    }
                    else if(isCurrentPath(aidServerPath))
                    {
                    	aidServer = getText();
                    }
                    else if(isCurrentPath(oaaServerPath))
                    {
                    	oaaServer = getText();
                    }
                    break;

                // Text, document and any other event types are ignored.
                default:
                    break;
            }
        }
        catch (XmlPullParserException ex)
        {
            // A parser error is printed and swallowed, so processXml still reports success and the
            // fields keep whatever they held before.
            ex.printStackTrace();
        }

        // Returns true for every event, including after a caught exception.
        return true;
    }

    /**
     * Like the other getters, returns null when the document had no such element.
     */
    public String getProfileServer() 
    {
        return profileServer;
    }
    
    public String getGcmRegistrationServer() 
    {
        return gcmRegistrationServer;
    }

    public String getDataCollector()
    {
        return dataCollector;
    }

    public String getActivationServer()
    {
        return activationServer;
    }

    public String getDefaultProfileID()
    {
        return defaultProfileId;
    }
    
    public String getDefaultCompanyID()
    {
        return defaultCompanyId;
    }
    
    public String getKronosRestServer()
    {
        return kronosRestServer;
    }
    
    public String getKronosDnsServer()
    {
        return kronosDnsServer;
    }
    
    public String getLogServiceServer()
    {
        return logServiceServer;
    }
    
    public String getAidServer()
    {
    	return aidServer;
    }
    
    public String getOaaServer()
    {
    	return oaaServer;
    }
}
