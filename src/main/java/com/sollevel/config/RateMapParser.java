package com.sollevel.config;

import java.io.File;
import java.io.FileInputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import com.sollevel.util.AppConstants.LimitType;
import com.sollevel.util.OmLogger;

/**
 * Reads RateMap.xml of the profile: one Rate element per rate type ("T" time, "V" volume) with the
 * prefix and suffix added to the user name for that rate, and reports each to the listener.
 */
public class RateMapParser extends XmlParserBase
{
	private static final String[] ratePath = { "RateMap", "Rate" };

	private final RateMapListener listener;
	private String directory = "";

	public static interface RateMapListener
	{
		public void addRateMap(LimitType rateType, String prefix, String suffix);
	}

	public RateMapParser(String directory, RateMapListener listener)
	{
		this.directory = directory;
		this.listener = listener;
	}

	@Override
	protected boolean processXml(XmlPullParser xpp) throws XmlPullParserException
	{
		if (xpp.getEventType() == XmlPullParser.START_TAG && isCurrentPath(ratePath))
		{
			String type = xpp.getAttributeValue(null, "type");
			String prefix = xpp.getAttributeValue(null, "prefix");
			String suffix = xpp.getAttributeValue(null, "suffix");
			LimitType rateType = null;
			if ("T".equals(type))
			{
				rateType = LimitType.Time;
			}
			else if ("V".equals(type))
			{
				rateType = LimitType.Volume;
			}
			if (rateType != null)
			{
				listener.addRateMap(rateType, prefix == null ? "" : prefix, suffix == null ? "" : suffix);
			}
		}
		return true;
	}

	public void load()
	{
		FileInputStream is = null;
		try
		{
			// The directory is prefixed as-is, as in ContractParser.
			File rateFile = new File(directory + "RateMap.xml");
			if (rateFile.exists())
			{
				is = new FileInputStream(rateFile);
				readXML(is);
			}
		}
		catch (Exception e)
		{
			OmLogger.error("OM.RateMapParser", e.getMessage());
		}
		finally
		{
			try
			{
				if (is != null)
					is.close();
			}
			catch (Exception e)
			{
				OmLogger.error("OM.RateMapParser", e.getMessage());
			}
		}
	}
}
