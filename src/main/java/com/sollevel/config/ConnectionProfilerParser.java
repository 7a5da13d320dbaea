/*
 * Turns a connections-profiler XML document into a QualityProfile, lists of download and upload
 * server URLs, and a manual-test flag, one pull-parser event at a time. processXml matches the
 * current element path against fixed tag-path arrays. Start tags build application profiles, score
 * ranges, criteria, grades, server URLs and test settings from attributes. End tags attach text
 * content and commit finished criteria. A Param start tag opens currentMetric, later Grade start
 * tags add to it, and only the closing Grades tag puts it into the parameter list, so that order
 * must hold.
 */
package com.sollevel.config;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import com.sollevel.config.Criterion.CriterionType;
import com.sollevel.util.NumberUtil;
import com.sollevel.util.OmLogger;
import com.sollevel.util.StringUtil2;

public class ConnectionProfilerParser extends XmlParserBase
{	
	public static final ConfigFileName FILE_NAME = new ConfigFileName("ConnectionsProfiler", "XML");

	public enum TrafficType
	{
		NONE, EMAIL, WEBBROWSING, VOICE, VIDEO,
	}

	public enum TestType
	{
		Auto, Manual, Mini, Full,
	}
	
	public enum MetricUnit
	{
		NONE, MEGABITSPERSEC, MILLISEC, PERCENT,
	}
	
	/**
	 * Element and attribute names as they appear in the XML; the path arrays below are built from
	 * them, so renaming one changes which elements match.
	 */
	private final String rootTag = "ConnectionsProfiler";
	private final String monitorQualityTag = "MonitorQuality";
	private final String enableManualTestAttr = "EnableManualTest";
	private final String profilerPropertiesTag = "ProfilerProperties";
	private final String qualityTag = "Quality";
	private final String applicationsTag = "Applications";
	private final String applicationTag = "Application";
	private final String typeAttr = "Type";
	private final String minDownloadKbpsAttr = "MinDownloadKilobitsPerSecond";
	private final String minUploadKbpsAttr = "MinUploadKilobitsPerSecond";
	private final String maxPacketLossAttr = "MaxPktLossPercent";
	private final String maxLatencyAttr = "MaxLatencyMS";
	private final String rangeTag = "Range";
	private final String valueTag = "Value";
	private final String minScoreAttr = "MinScore";
	private final String paramsTag = "Params";
	private final String paramTag = "Param";
	private final String gradesTag = "Grades";
	private final String gradeTag = "Grade";
	private final String scoreAttr = "Score";
	private final String unitAttr = "Unit";
	private final String weightAttr = "Weight";
	private final String minThresholdAttr = "MinThreshold";
	private final String speedTestConfigTag = "SpeedTestConfig";
	private final String providersTag = "Providers";
	private final String httpTag = "HTTP";
	private final String downloadServersTag = "DownloadServers";
	private final String serverTag = "Server";
	private final String urlAttr = "URL";
	private final String uploadServersTag = "UploadServers";
	private final String autoTestTag = "AutoTest";
	private final String manualTestTag = "ManualTest";
	private final String miniTestTag = "MiniTest";
	private final String fullTestTag = "FullTest";
	private final String maxDownloadTimeAttr = "MaxDownloadTime";
	private final String maxUploadTimeAttr = "MaxUploadTime";
	private final String downloadSizeAttr = "DownloadSizeMB";
	private final String uploadSizeAttr = "UploadSizeMB";
	
	/**
	 * Stays false until a MonitorQuality start tag is seen.
	 */
	private boolean manualTestEnabled;
	/**
	 * Criterion being built between a Param start tag and the closing Grades tag; each Grade start
	 * tag adds a threshold to whichever criterion was opened last.
	 */
	private Criterion currentMetric = null;
	/**
	 * Collects applications, ranges, parameters and test settings; getQualityProfile returns this
	 * same object.
	 */
	QualityProfile qualityProfile = new QualityProfile();
	/**
	 * Only well-formed URLs are added, in document order; malformed ones are logged and dropped.
	 */
	private ArrayList<URL> downloadServers = new ArrayList<URL>();
	private ArrayList<URL> uploadServers = new ArrayList<URL>();

	/**
	 * Each array is the full chain of element names from the root down to the element it stands
	 * for, as passed to isCurrentPath.
	 */
	private final String[] monitorQualityPath = { rootTag, monitorQualityTag };
	private final String[] applicationPath = { rootTag, profilerPropertiesTag, qualityTag, applicationsTag, applicationTag };
	private final String[] rangePath = { rootTag, profilerPropertiesTag, qualityTag, rangeTag, valueTag };
	private final String[] paramPath = { rootTag, profilerPropertiesTag, qualityTag, paramsTag, paramTag };
	/**
	 * gradesPath ends at the Grades container and is checked only at its end tag to commit
	 * currentMetric; gradePath goes one level deeper, to each Grade.
	 */
	private final String[] gradesPath = { rootTag, profilerPropertiesTag, qualityTag, paramsTag, paramTag, gradesTag };
	private final String[] gradePath = { rootTag, profilerPropertiesTag, qualityTag, paramsTag, paramTag, gradesTag, gradeTag };
	private final String[] downloadServerPath = { rootTag, profilerPropertiesTag, speedTestConfigTag, 
			                                         providersTag, httpTag, downloadServersTag, serverTag };
	private final String[] uploadServerPath = { rootTag, profilerPropertiesTag, speedTestConfigTag, 
            	                                  providersTag, httpTag, uploadServersTag, serverTag };
	private final String[] manualTestPath = { rootTag, profilerPropertiesTag, speedTestConfigTag, 
                                                providersTag, httpTag, manualTestTag };

	private final String[] miniTestPath = { rootTag, profilerPropertiesTag, speedTestConfigTag, 
                                                providersTag, httpTag, miniTestTag };

	private final String[] fullTestPath = { rootTag, profilerPropertiesTag, speedTestConfigTag, 
                                                providersTag, httpTag, fullTestTag };
	
	/**
	 * Treats a kilobit as 1024 bits, then divides by 8 with integer truncation: 100 kbps gives 100
	 * * 1024 / 8 = 12800 bytes per second. Inputs above 2097151 overflow int before the division.
	 */
	private int kbitsToBytesPerSecond(int kiloBitsPerSecond)
	{
		return (kiloBitsPerSecond * 1024) / 8;
	}

	/**
	 * Uses binary megabytes: 5 gives 5 * 1048576 = 5242880. The result fits an int only for inputs
	 * up to 2047.
	 */
	private int megabytesToBytes(int megaBytes)
	{
		return megaBytes * 1024 * 1024;
	}

	/**
	 * Reads an HH:mm:ss duration by parsing it as a time on the epoch day, so getTime() is the
	 * elapsed milliseconds: "00:01:30" gives 90000. Returns -1 after logging if parsing fails;
	 * callers keep -1 to mean not set.
	 */
	private long parseTimeToMillis(String s)
	{
		long milliSeconds = -1;
		try {
		    SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss", Locale.US);
			// UTC keeps the local zone offset out of the result; otherwise "00:00:10" would be
			// shifted by the device's offset.
			sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

			try
			{
				Date date = sdf.parse(s);
				milliSeconds = date.getTime();
			}
			catch (ParseException e)
			{
				OmLogger.error("OM.ConnectionProfiler", "Exception: ", e.getMessage());
			}
		}
		catch (IllegalArgumentException e)
		{
			OmLogger.info("OM.ConnectionProfiler", new Object[] { "IllegalArgumentException: ", e.getMessage() });
		}
		return milliSeconds;
	}

	/**
	 * Used for the mini and full tests, which carry only time limits. The manual test also reads
	 * sizes and is parsed inline in processXml. Either limit stays -1 when its attribute is
	 * missing or empty.
	 */
	private TestSettings parseTestConfig(XmlPullParser xpp, TestType type)
	{
		long maxDownload = -1;
		long maxUpload = -1;

		String downloadTime = getAttributeValue(xpp, maxDownloadTimeAttr);
		if (!StringUtil2.isNullOrEmpty(downloadTime))
		{
			maxDownload = parseTimeToMillis(downloadTime);
		}

		String uploadTime = getAttributeValue(xpp, maxUploadTimeAttr);
		if (!StringUtil2.isNullOrEmpty(uploadTime))
		{
			maxUpload = parseTimeToMillis(uploadTime);
		}

		return new TestSettings(type, maxDownload, maxUpload);
	}
	
	/**
	 * Looks up the attribute with no namespace; under the XmlPullParser contract this yields null
	 * when the attribute is absent.
	 */
	public String getAttributeValue(XmlPullParser xpp, String attrName)
	{
		return xpp.getAttributeValue(null, attrName);
	}
	
	public ArrayList<URL> getDownloadServerList()
	{
		return downloadServers;
	}
	
	/**
	 * Scans the parameter list in order and returns the first criterion of the given type. Returns
	 * null when none matches, for example before parsing, or when a matching Param never had its
	 * closing Grades tag.
	 */
	public Criterion getParameter(CriterionType type)
	{
		Criterion retval = null;
		for (Iterator<Criterion> iter = qualityProfile.getParamList().iterator(); iter.hasNext();)
		{
			Criterion param = iter.next();
			if (type == param.getType())
			{
				retval = param;
				break;
			}
		}
		return retval;
	}

	public QualityProfile getQualityProfile()
	{
		return qualityProfile;
	}
	
	public ArrayList<URL> getUploadServerList()
	{
		return uploadServers;
	}
	
	public boolean isManualTestEnabled()
	{
		return manualTestEnabled;
	}
	
	/**
	 * Acts only on START_TAG and END_TAG events and always returns true.
	 */
	@Override
	protected boolean processXml(XmlPullParser xpp) throws XmlPullParserException
	{
		boolean success = true;

		switch (xpp.getEventType())
		{
		  case XmlPullParser.START_TAG:
		  {
			if (isCurrentPath(monitorQualityPath))
			{
				String strEnableManualTest = xpp.getAttributeValue(null, enableManualTestAttr);
				// Any value other than "no" (case-insensitive) enables manual tests, including a
				// missing attribute: "No" disables, while "yes" or no attribute enables.
				manualTestEnabled = (!"no".equalsIgnoreCase(strEnableManualTest));
			}
			else if (isCurrentPath(applicationPath))
			{
				String strAppType = getAttributeValue(xpp, typeAttr);
				TrafficType type = TrafficType.NONE;

                // The Type attribute must be present because it is compared directly; an
                // unrecognised value leaves the traffic type NONE.
                if (strAppType.equalsIgnoreCase(TrafficType.EMAIL.toString()))
                {
                	type = TrafficType.EMAIL;
                }
                else if (strAppType.equalsIgnoreCase(TrafficType.VIDEO.toString()))
                {
                	type = TrafficType.VIDEO;
                }
                else if (strAppType.equalsIgnoreCase(TrafficType.VOICE.toString()))
                {
                	type = TrafficType.VOICE;
                }
                else if (strAppType.equalsIgnoreCase(TrafficType.WEBBROWSING.toString()))
                {
                	type = TrafficType.WEBBROWSING;
                }
				                
				String strMinDownloadKbps = getAttributeValue(xpp, minDownloadKbpsAttr);
				String strMinUploadKbps = getAttributeValue(xpp, minUploadKbpsAttr);
				String strMaxPacketLoss = getAttributeValue(xpp, maxPacketLossAttr);
				String strMaxLatency = getAttributeValue(xpp, maxLatencyAttr);

				// Missing or empty limits keep ApplicationProfile.defaultValue. Download and
				// upload rates are stored in bytes per second, while packet loss and latency stay
				// as written.
				int minDownload = ApplicationProfile.defaultValue;
				if (!StringUtil2.isNullOrEmpty(strMinDownloadKbps))
				{
					minDownload = kbitsToBytesPerSecond(NumberUtil.getInteger(strMinDownloadKbps));
				}
				
				int minUpload = ApplicationProfile.defaultValue;
				if (!StringUtil2.isNullOrEmpty(strMinUploadKbps))
				{
					minUpload = kbitsToBytesPerSecond(NumberUtil.getInteger(strMinUploadKbps));
				}
				
				int maxPacketLoss = ApplicationProfile.defaultValue;
				if(!StringUtil2.isNullOrEmpty(strMaxPacketLoss))
				{
					maxPacketLoss = NumberUtil.getInteger(strMaxPacketLoss);
				}
				
				int maxLatency = ApplicationProfile.defaultValue;
				if(!StringUtil2.isNullOrEmpty(strMaxLatency))
				{
					maxLatency = NumberUtil.getInteger(strMaxLatency);
				}
				
				ApplicationProfile application = new ApplicationProfile(type, maxLatency, minDownload, minUpload, maxPacketLoss);
				qualityProfile.getApplicationList().add(application);
            }
			else if (isCurrentPath(rangePath))
			{
				// The range type is stored as raw text, unlike Application and Param types, which
				// are mapped to enums.
				String strAppType = getAttributeValue(xpp, typeAttr);
                String strMinScore = getAttributeValue(xpp, minScoreAttr);

                int minScore = NumberUtil.getInteger(strMinScore);
                qualityProfile.getRangeList().add(new ScoreRange(strAppType, minScore));
            }
			else if (isCurrentPath(paramPath))
			{
				String strType = getAttributeValue(xpp, typeAttr);                
				String strWeight = getAttributeValue(xpp, weightAttr);                

                float weight = NumberUtil.getFloat(strWeight);
                CriterionType type = CriterionType.NONE;

                // An unrecognised Type gives a criterion of type NONE; the Type attribute must be
                // present.
                if (strType.equalsIgnoreCase(CriterionType.DOWNLOAD.toString()))
                {
                	type = CriterionType.DOWNLOAD;
                }
                else if (strType.equalsIgnoreCase(CriterionType.UPLOAD.toString()))
                {
                	type = CriterionType.UPLOAD;
                }
                else if (strType.equalsIgnoreCase(CriterionType.LATENCY.toString()))
                {
                	type = CriterionType.LATENCY;
                }
                else if (strType.equalsIgnoreCase(CriterionType.PACKETLOSS.toString()))
                {
                	type = CriterionType.PACKETLOSS;
                }
                
                // Replaces any earlier criterion; a Param with no Grades child is never added to
                // the parameter list.
                currentMetric = new Criterion(type, weight);
            }
			else if (isCurrentPath(gradePath))
			{
				String strMinThreshold = getAttributeValue(xpp, minThresholdAttr);
				String strScore = getAttributeValue(xpp, scoreAttr);
				String strUnit = getAttributeValue(xpp, unitAttr);

                float minThreshold = NumberUtil.getFloat(strMinThreshold);
                int score = NumberUtil.getInteger(strScore);
                MetricUnit unit = MetricUnit.NONE;
                
                // Units are matched case-insensitively: "MegabitsPerSecond", "MS" and "percent"
                // map to their enums, and anything else maps to NONE. The Unit attribute must be
                // present.
                if (strUnit.equalsIgnoreCase("MEGABITSPERSECOND"))
                {
                	unit = MetricUnit.MEGABITSPERSEC;
                }
                else if (strUnit.equalsIgnoreCase("ms"))
                {
                	unit = MetricUnit.MILLISEC;
                }
                else if (strUnit.equalsIgnoreCase("PERCENT"))
                {
                	unit = MetricUnit.PERCENT;
                }
                
                ThresholdLevel level = new ThresholdLevel(minThreshold, score, unit);
                // Appends to the criterion opened by the enclosing Param, so its grades keep
                // document order.
                currentMetric.getGradeList().add(level);
            }
			else if (isCurrentPath(downloadServerPath))
			{
				String url = getAttributeValue(xpp, urlAttr);
				try
				{
					// A malformed URL is logged and skipped without stopping the parse.
					URL server = new URL(url);
					downloadServers.add(server);
				}
				catch (MalformedURLException e)
				{
					OmLogger.error("OM.ConnectionProfiler", "MalformedURLException", e.getMessage());
				}
			}
			else if (isCurrentPath(uploadServerPath))
			{
				String url = getAttributeValue(xpp, urlAttr);
				try
				{
					URL server = new URL(url);
					uploadServers.add(server);
				}
				catch (MalformedURLException e)
				{
					OmLogger.error("OM.ConnectionProfiler", "MalformedURLException", e.getMessage());
				}
			}
			else if (isCurrentPath(manualTestPath))
			{
				// -1 marks each limit or size whose attribute is missing or empty; sizes are
				// converted from megabytes to bytes, so DownloadSizeMB="2" gives 2097152.
				long maxDownload = -1;
				long maxUpload = -1;
				int downloadSize = -1;
				int uploadSize = -1;

				String downloadTime = getAttributeValue(xpp, maxDownloadTimeAttr);
				if (!StringUtil2.isNullOrEmpty(downloadTime))
				{
					maxDownload = parseTimeToMillis(downloadTime);
				}

				String uploadTime = getAttributeValue(xpp, maxUploadTimeAttr);
				if (!StringUtil2.isNullOrEmpty(uploadTime))
				{
					maxUpload = parseTimeToMillis(uploadTime);
				}
				
				String dlSize = getAttributeValue(xpp, downloadSizeAttr);
				if (!StringUtil2.isNullOrEmpty(dlSize))
				{
					downloadSize = megabytesToBytes(NumberUtil.getInteger(dlSize));
				}
				
				String ulSize = getAttributeValue(xpp, uploadSizeAttr);
				if (!StringUtil2.isNullOrEmpty(ulSize))
				{
					uploadSize = megabytesToBytes(NumberUtil.getInteger(ulSize));
				}
				
				qualityProfile.manualTest = new TestSettings(TestType.Manual, maxDownload, maxUpload, downloadSize, uploadSize);
			}
			else if (isCurrentPath(miniTestPath))
			{
				// Each test element replaces earlier settings of its kind, so the last occurrence
				// wins.
				qualityProfile.miniTest = parseTestConfig(xpp, TestType.Mini);
			}
			else if (isCurrentPath(fullTestPath))
			{
				qualityProfile.fullTest = parseTestConfig(xpp, TestType.Full);
			}
			break;
		  }
		  case XmlPullParser.END_TAG:
		  {
			// Completes the test settings created at the matching start tag by storing the
			// element's text as the download resource, so the start tag must have been handled
			// first.
			if (isCurrentPath(manualTestPath))
			{
				qualityProfile.manualTest.setDownloadResource(getText());
			}
			else if (isCurrentPath(miniTestPath))
			{
				qualityProfile.miniTest.setDownloadResource(getText());
			}
			else if (isCurrentPath(fullTestPath))
			{
				qualityProfile.fullTest.setDownloadResource(getText());
			}
			else if (isCurrentPath(gradesPath))
			{
				// Commits the criterion only now, after all its Grade elements have been added.
				qualityProfile.getParamList().add(currentMetric);
			}
			break;
		  }
		}
		return success;
	}
}
