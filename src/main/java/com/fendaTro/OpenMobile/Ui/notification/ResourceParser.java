/*
 * Reads a Resources XML document and reports each resource's id, type and text to a
 * ResourceListener. The Resource start tag stores its ID and Type attributes in fields. The end of
 * its Value child sends them on with the text from getText, then clears them.
 */
package com.fendaTro.OpenMobile.Ui.notification;

import com.sollevel.config.XmlParserBase;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ResourceParser extends XmlParserBase
{
    private final String rootTag        = "Resources";
    private final String itemTag        = "Resource";
    private final String idAttr         = "ID";
    private final String typeAttr       = "Type";
    private final String valueTag       = "Value";

    private final String[] resourcePath        = { rootTag, itemTag };
    private final String[] valuePath           = { rootTag, itemTag, valueTag };

    public interface ResourceListener
    {
        void addResource(String id, ResourceStore.ResourceType type, String text);
    }

    private String      currentId;
    ResourceStore.ResourceType       currentType   = null;
    private ResourceListener listener;

    public ResourceParser(ResourceListener rl)
    {
        listener = rl;
    }

    private void clearCurrent()
    {
        currentId = null;
        currentType = null;
    }


    @Override
    protected boolean processXml(XmlPullParser parser) throws XmlPullParserException
    {
        switch (parser.getEventType())
        {
        case XmlPullParser.START_TAG:
            if (isCurrentPath(resourcePath))
            {
                currentId = parser.getAttributeValue(null, idAttr);
                String type = parser.getAttributeValue(null, typeAttr);
                if (type == null)
                {
                    type = ResourceStore.ResourceType.Text.name();
                }
                // A missing Type means Text. Any other value must match a ResourceType constant
                // name exactly, or valueOf throws IllegalArgumentException.
                currentType = ResourceStore.ResourceType.valueOf(type);
            }
            break;
        case XmlPullParser.END_TAG:
            if (isCurrentPath(valuePath))
            {
                String text = getText();
                listener.addResource(currentId, currentType, text);
                // After this, a second Value inside the same Resource would be reported with null
                // id and type.
                clearCurrent();
            }
            break;
        }

        return true;
    }
}
