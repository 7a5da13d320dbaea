/*
 * Reads rebranding values from the UIConfig XML: the ReBrand start tag's id attribute, and the
 * text of its TitleText, SplashScreenImage, NetworkAlertMsg and LogoImage children. Each value
 * keeps its initial default until its element closes, so a document without those elements leaves
 * the title at its default and the other strings empty.
 */
package com.sollevel.config;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import com.sollevel.util.StringUtil2;

public class UiConfigParser extends XmlParserBase
{
    public static final ConfigFileName FILE_NAME = new ConfigFileName("UIConfig", "XML");

    private static final String[] rebrandPath = {"UIConfig", "ReBrand"};
    private static final String[] titlePath = {"UIConfig", "ReBrand", "TitleText"};
    private static final String[] splashScreenPath = {"UIConfig", "ReBrand", "SplashScreenImage"};
    private static final String[] networkAlertPath = {"UIConfig", "ReBrand", "NetworkAlertMsg"};
    private static final String[] logoImagePath = {"UIConfig", "ReBrand", "LogoImage"};

    private String title = "Open Mobile";
    private String splashScreen = "";
    private String networkAvailableMessage = "";
    private String logoImage = "";
    private String rebrandId = "";

    /**
     * Package-private; true when the ReBrand id attribute was read and StringUtil2.isNullOrEmpty
     * does not flag it.
     */
    boolean hasRebrandId()
    {
        return !StringUtil2.isNullOrEmpty(rebrandId);
    }

    public String getLogoImage()
    {
        return logoImage;
    }

    public String getNetworkAvailableMessage()
    {
        return networkAvailableMessage;
    }

    public String getSplashScreen()
    {
        return splashScreen;
    }

    public String getTitle()
    {
        return title;
    }

    @Override
    protected boolean processXml(XmlPullParser parser) throws XmlPullParserException
    {
        switch(parser.getEventType())
        {
            case XmlPullParser.START_TAG:
                // The id comes from an attribute, so it is read at the start tag, while the text
                // fields below wait for the end tag; a ReBrand without an id sets rebrandId to
                // null.
                if (isCurrentPath(rebrandPath))
                    rebrandId = parser.getAttributeValue(null, "id");
                break;

            case XmlPullParser.END_TAG:
                if (isCurrentPath(titlePath))
                {
                    title = getText();
                }
                else
                if (isCurrentPath(splashScreenPath))
                {
                    splashScreen = getText();
                }
                else
                if (isCurrentPath(networkAlertPath))
                {
                    // NetworkAlertMsg text is exposed through getNetworkAvailableMessage.
                    networkAvailableMessage = getText();
                }
                else
                if (isCurrentPath(logoImagePath))
                {
                    logoImage = getText();
                }
                break;
        }
        return true;
    }
}
