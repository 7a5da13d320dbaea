/*
 * Builds a map from resource ID to text out of Resources/Resource/Value elements. A Resource start
 * tag records its ID attribute, and the closing Value tag stores its text under that ID, so the ID
 * is always read before its Value closes.
 */
package com.sollevel.config;

import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ResourcesParser extends XmlParserBase
{

    private final String resourcesTag = "Resources";
    private final String resourceTag = "Resource";
    private final String valueTag = "Value";
    private final String idAttribute = "ID";

    private final String[] resourcesPath =
    {
            resourcesTag, resourceTag
    };
    private final String[] valuePath =
    {
            resourcesTag, resourceTag, valueTag
    };

    Map<String, String> resourceValues = new HashMap<String, String>();
    private String currentId = "";
    private String currentValue = "";

    private String getResourceId(XmlPullParser aPullParser)
    {
        return aPullParser.getAttributeValue(null, idAttribute);
    }

    public String getResourceValue(String aResourceId)
    {
        // Returns null for an ID never stored.
        return resourceValues.get(aResourceId);
    }

    @Override
    protected boolean processXml(XmlPullParser aPullParser) throws XmlPullParserException
    {
        int eventType = aPullParser.getEventType();

        switch (eventType)
        {
        case XmlPullParser.START_TAG:
            if (isCurrentPath(resourcesPath))
                currentId = getResourceId(aPullParser);
            break;

        case XmlPullParser.END_TAG:
            if (isCurrentPath(valuePath)) currentValue = getText();

            // A repeated ID, or a second Value in one Resource, overwrites the earlier text; a
            // Resource without an ID attribute stores its text under a null key.
            if (isCurrentPath(valuePath)) resourceValues.put(currentId, currentValue);
            break;
        default:
            break;
        }

        return true;
    }
}
