/*
 * Holds a network directory's id, version, delimiter and geographic region, together with a file
 * name. These values are either passed to the constructor or read from the attributes of the
 * NetworkDirectory root element.
 */
package com.sollevel.config;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class NetworkDirectoryParser extends XmlParserBase
{
	private String id;
	private String version;
	private String fileName;
	private String delimiter;
	private String geoRegion;
	
	private final String rootTag = "NetworkDirectory";
	private final String idAttr = "id";
	private final String versionAttr = "version";
	private final String geoRegionAttr = "geoRegion";
	private final String delimiterAttr = "delimiter";
	
	private final String[] rootPath = {rootTag};
	
	
	public NetworkDirectoryParser(String fileName)
    {
		this.fileName = fileName;
	}
	
	public NetworkDirectoryParser(String id, String fileName, String version, String delimiter, String geoRegion)
	{
		this.fileName = fileName;
		this.id = id;
		this.version = version;
		this.delimiter = delimiter;
		this.geoRegion = geoRegion;
	}
	
	public String getDelimiter()
	{
		return delimiter;
	}
	
	public String getFileName()
	{
		return fileName;
	}
	
	public String getGeoRegion()
	{
		return geoRegion;
	}
	
	public String getId()
	{
		return id;
	}
	
	public String getVersion()
	{
		return version;
	}
	
	@Override
	public boolean isValid()
	{
		// id, version and fileName must all be non-null; delimiter and geoRegion are optional.
		return(id!=null && version!=null && fileName!=null) ? true:false;
	}
	
	@Override
	protected boolean processXml(XmlPullParser xpp) throws XmlPullParserException
	{
		boolean result = true;
		
        switch (xpp.getEventType()) 
        {
          case XmlPullParser.START_TAG:
          {
        	  // Every attribute is overwritten here, so one missing from the root becomes null
        	  // even if the constructor supplied it, which can make isValid false.
        	  if (isCurrentPath(rootPath))
        	  {
        		  id = xpp.getAttributeValue(null, idAttr);
        		  version = xpp.getAttributeValue(null, versionAttr);
        		  delimiter = xpp.getAttributeValue(null, delimiterAttr);
        		  geoRegion = xpp.getAttributeValue(null, geoRegionAttr);
        		  // Returns false once the root's attributes are read, and true for every other
        		  // event.
        		  result = false;
        	  }
        	  else
        	  {
        		  result = true;
        	  }
          }
        }
		
		return result;
	}	
}
