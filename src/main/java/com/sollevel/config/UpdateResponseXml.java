/*
 * Fetches or receives an update-response XML document and lists the resources it names. The
 * constructor parses right away through readXML, collecting one ResourceItem per Resource URL, and
 * records success in parsed, which isValid reports. An exception is logged and leaves parsed
 * false. The has-methods then search the collected list for resources by name.
 */
package com.sollevel.config;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import com.sollevel.http2.HttpUtil;
import com.sollevel.util.OmLogger;
import com.sollevel.util.StringUtil2;

public class UpdateResponseXml extends XmlParserBase
{
    private static final String[] resourcePath = {"UpdateResponse", "Job", "Resource"};
    private static final String[] resourceUrlPath = {"UpdateResponse", "Job", "Resource", "URL"};

    private String resourceName;
    private boolean compressed;

    private ArrayList<ResourceItem> resourceList;
    private boolean parsed;

    /**
     * A non-empty updateUrl takes precedence: the document is fetched with HttpUtil.HttpGet and
     * the content argument is discarded; otherwise content is parsed as given, and null content
     * leaves the list empty with isValid false.
     */
    public UpdateResponseXml(String updateUrl, String content)
    {
        // Created before anything can fail, so getResourceList and the has-methods work on an
        // empty list after an error.
        resourceList = new ArrayList<ResourceItem>();
        try
        {
            if (!StringUtil2.isNullOrEmpty(updateUrl))
                content = HttpUtil.HttpGet(updateUrl);
                
            if (content != null)
            {
                readXML(new ByteArrayInputStream(content.getBytes("UTF-8")));
                // Reached only when readXML returns without throwing.
                parsed = true;
            }    
        }
        catch(Exception ex)
        {
            OmLogger.e("OM.UpdateResponseXml", ex.getMessage());
        }
        finally
        {
            closeStream(null);
        }
    }
    
	private void closeStream(InputStream inStream)
    {
    	try
    	{
    		if(inStream!=null)
    			inStream.close();
    	}
    	catch(IOException ie)
    	{
    		OmLogger.e("OM.UpdateResponseXml", "IOException: " , ie.getMessage());
    	}
    	
    }

    public ArrayList<ResourceItem> getResourceList()
    {
        return resourceList;
    }

    /**
     * Each has-method is a linear search comparing names with equals, so the case must match
     * exactly.
     */
    public boolean hasDirectory()
    {
        for(ResourceItem info : resourceList)
        {
            if (info.getName().equals("Directory"))
                return true;
        }
        return false;
    }

    public boolean hasPolicy()
    {
        for(ResourceItem info : resourceList)
        {
            if (info.getName().equals("Policy"))
                return true;
        }
        return false;
    }


    public boolean hasProfile()
    {
        for(ResourceItem info : resourceList)
        {
            if (info.getName().equals("Profile"))
                return true;
        }
        return false;
    }

    @Override
    public boolean isValid()
    {
        return parsed;
    }

    @Override
    protected boolean processXml(XmlPullParser parser) throws XmlPullParserException
    {
        switch(parser.getEventType())
        {
            case XmlPullParser.START_TAG:
                if (isCurrentPath(resourcePath))
                {
                    resourceName = parser.getAttributeValue(null, "Name");
                    // Compressed is true only for "true" in any case; the attribute must be
                    // present, since getAttributeValue returns null for a missing one and calling
                    // equalsIgnoreCase on it throws NullPointerException.
                    compressed = parser.getAttributeValue(null, "Compressed").equalsIgnoreCase("true");
                }
                break;

            case XmlPullParser.END_TAG:
                if (isCurrentPath(resourceUrlPath))
                {
                    // Each URL end tag pairs its text with the Name and Compressed of the latest
                    // Resource start tag, e.g. Name="Policy" Compressed="TRUE" with URL text u
                    // yields ResourceItem("Policy", true, u) and makes hasPolicy true; several
                    // URLs in one Resource give several items.
                    resourceList.add(new ResourceItem(resourceName, compressed, getText()));
                }
                break;
        }
        return true;
    }
}
