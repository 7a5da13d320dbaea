/*
 * Loads Contract.xml from a given directory and reports the contract identifier and preferred rate
 * selection to a ContractListener as the pull parser reaches them. The identifier comes from
 * attributes of the root Contract start tag, and the selector from the RateSelector text at its
 * end tag.
 */
package com.sollevel.config;

import java.io.File;
import java.io.FileInputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import com.sollevel.util.OmLogger;
import com.sollevel.util.StringUtil2;
import com.sollevel.util.AppConstants.LimitType;

public class ContractParser extends XmlParserBase
{          		
    private static final String[] contractPath = {"Contract"};
    private static final String[] rateSelectorPath = { "Contract", "RateSelector"};
    private ContractListener listener;
    
    /**
     * Prefixed directly to "Contract.xml", so it must be empty or end with a path separator.
     */
    private String directory = "";
    
    public static interface ContractListener
    {
        public void setContractId(String id);        
        public void setPreferedRateSelectionType(LimitType type);        
    }
    
    public ContractParser(String directory, ContractListener cl)
    {
        listener = cl;
        this.directory = directory;
    }
    
    @Override
    protected boolean processXml(XmlPullParser xpp)
    			throws XmlPullParserException
    {
    	int event = xpp.getEventType();
    	
    	switch (event)
    	{
    		case XmlPullParser.START_TAG:
    		{
    			if (isCurrentPath(contractPath))
    			{        	      				
    				String contractId = xpp.getAttributeValue(null, "id");
    				String delimiter = xpp.getAttributeValue(null, "delimiter");
    				String version = xpp.getAttributeValue(null, "version");
    				
    				// When id, delimiter and version are all null or empty, the listener is not
    				// called.
    				if (StringUtil2.isNullOrEmpty(contractId) && 
    					StringUtil2.isNullOrEmpty(delimiter) &&
    					StringUtil2.isNullOrEmpty(version))
    				{
    					return true;
    				}
    				// Missing parts become empty strings before joining: id "A1", delimiter "-"
    				// and version "2" give "A1-2", and id "A1" alone gives "A1".
    				String id = (contractId == null ? "" : contractId)
    						+ (delimiter == null ? "" : delimiter)
    						+ (version == null ? "" : version);
    				listener.setContractId(id);
    			}
    			break;
    		}
    		case XmlPullParser.END_TAG:
    		{
    			if (isCurrentPath(rateSelectorPath))
    			{
    				String sel = getText();
                    // Only an exact, case-sensitive "T" or "V" selects Time or Volume; any other
                    // text leaves the listener untouched.
                    if (sel.compareTo("T") == 0)
                    {
                    	listener.setPreferedRateSelectionType(LimitType.Time);
                    }
                    else if (sel.compareTo("V") == 0)
                    {
                    	listener.setPreferedRateSelectionType(LimitType.Volume);
                    }
    			}	
    			break;
    		}
    	}
    	return true;
    }
    
    public void load()
    {
    	FileInputStream is = null;
    	
    	try
    	{
			// A missing file is skipped silently. Any exception while opening or parsing is logged
			// and swallowed, and the stream is always passed to ConfigManager.close, which
			// receives null when nothing was opened.
			File schemeFile = new File(directory + "Contract.xml");
			if (schemeFile.exists())
			{
				is = new FileInputStream(schemeFile);
				readXML(is);
			}
    	}
		catch (Exception e)
		{
			OmLogger.error("OM.ContractXml", String.format("%s does not exist", "Contract.xml"));
		}
		finally
		{
			ConfigManager.close(is);
		}
    }    
}
