/*
 * Collects integer error codes from Error elements under CMPolicy/LogUploadPolicy/Skip, in either
 * the AllPlatforms or the Android branch, into one list in document order. processXml handles the
 * parser's current event and acts only on closing tags, reading the element's text through the
 * base class's getText. The list is created once and never cleared here, so reading several files
 * into one instance accumulates codes, duplicates included.
 */
package com.sollevel.config;

import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import com.sollevel.util.OmLogger;
import com.sollevel.util.StringUtil2;

public class LogUploadPolicyParser extends XmlParserBase
{

    private final String tag = "OM.LogUploadPolicyXml";

    private final String[] allPlatformErrorPath =
    {
            "CMPolicy", "LogUploadPolicy",
            "Skip", "AllPlatforms", "Error"
    };
    private final String[] androidErrorPath =
    {
            "CMPolicy", "LogUploadPolicy",
            "Skip", "Android", "Error"
    };

    private List<Integer> tempErrors;

    public LogUploadPolicyParser()
    {
        tempErrors = new ArrayList<Integer>();
    }

    public List<Integer> getTempErrorsList()
    {
        return this.tempErrors;
    }

    @Override
    protected boolean processXml(XmlPullParser aPullParser)
    {
        boolean valid = true;
        String errorString = null;

        try
        {
            int eventType = aPullParser.getEventType();
            // Codes are taken at END_TAG because the element's text is complete only then; for
            // example <Android><Error>12</Error></Android> appends 12 when Error closes.
            switch (eventType)
            {
            case XmlPullParser.END_TAG:
                if (isCurrentPath(allPlatformErrorPath))
                {
                    errorString = this.getText();
                    if (!StringUtil2.isNullOrEmpty(errorString))
                    {
                        // Non-numeric text throws NumberFormatException, which the catch below
                        // does not handle.
                        tempErrors.add(Integer.parseInt(errorString));
                    }
                }
                else if (isCurrentPath(androidErrorPath))
                {
                    errorString = this.getText();
                    if (!StringUtil2.isNullOrEmpty(errorString))
                    {
                        tempErrors.add(Integer.parseInt(errorString));
                    }
                }
                break;
            default:
                break;
            }

        }
        catch (XmlPullParserException e)
        {
            OmLogger.error(tag, "Error while processing the Xml", e.getMessage());
            valid = false;
        }

        return valid;
    }

}
