package com.sollevel.sqm;

import android.content.Context;

import com.sollevel.config.ConfigManager;
import com.sollevel.http.HttpCallback;
import com.sollevel.http.HttpRequest2;
import com.sollevel.http.OMHttpClient;
import com.sollevel.util.OmLogger;
import com.sollevel.util.StringUtil2;

import java.io.File;

/**
 * A record SqmDataCollector can filter and write: its type names for the SQM filters, its
 * attributes, the formatted text and the files it goes to.
 */
public interface SqmRecord
{
	String getRecType();

	String getSubRecType();

	String getFormattedRecord(Context context);

	/** Full path of the queued file the record is written to. */
	String getFileName(Context context);

	/** Full path of the plain-text log the record is mirrored to (".txt" is added). */
	String getSQMLogFileName(Context context);

	/** Whether the queued file is appended to rather than overwritten. */
	boolean appendFile();

	boolean containsAttribute(String attrName);

	String getAtrributeValue(String attrName);

	void setAttribute(String attrName, String attrValue);

	/**
	 * How the client was activated, reported in the activation confirmation record.
	 */
	enum ActivationSource
	{
		API, Code, Wizard, Generic
	}

	/**
	 * Activation confirmation record: the attributes ProvisionManager sets, sent as
	 * {@code <activationList><activation>..</activation></activationList>} to the profile's
	 * activation confirmation URL.
	 */
	class ActivationRecord extends SqmBaseRecord implements SqmRecord, HttpCallback
	{
		private static final String TAG = "OM.SqmActivationRecord";
		private static final String[] ELEMENTS = { "bundleClass", "name", "platform", "version",
				"profileId", "profileVersion", "pin", "companyId", "email", "guid", "nai", "status",
				"lat", "lng", "source" };
		private OMHttpClient httpClient;

		@Override
		public String getRecType()
		{
			return "activation";
		}

		@Override
		public String getSubRecType()
		{
			return getRawAttribute("source");
		}

		@Override
		public String getFormattedRecord(Context context)
		{
			StringBuffer sb = new StringBuffer(512);
			sb.append("<activationList><activation>\n");
			for (String element : ELEMENTS)
			{
				addAttribute(sb, element);
			}
			sb.append("</activation></activationList>");
			return sb.toString();
		}

		@Override
		public String getFileName(Context context)
		{
			return new File(context.getDir("SQM", Context.MODE_PRIVATE), "sqm_activation.xml").toString();
		}

		@Override
		public String getSQMLogFileName(Context context)
		{
			return getFileName(context);
		}

		@Override
		public boolean appendFile()
		{
			return false;
		}

		/**
		 * Posts the record without waiting; nothing is sent without a confirmation URL. The answer
		 * is only logged.
		 */
		public void sendActivationConfirmRecord(Context context, ActivationSource source)
		{
			if (source != null)
			{
				setAttribute("source", source.name());
			}
			String url = ConfigManager.getInstance(context).getActivationConfirmURL();
			if (StringUtil2.isNullOrEmpty(url))
			{
				OmLogger.info(TAG, "No activation confirmation URL, record not sent");
				return;
			}
			httpClient = new OMHttpClient(this, "ExampleSQM");
			httpClient.setContentType("text/xml");
			httpClient.sendHttpRequest(url, 1, getFormattedRecord(context), false, 20);
		}

		@Override
		public void httpInterfaceCallback(HttpRequest2 req)
		{
			OmLogger.info(TAG, String.format("Activation record sent: HTTP status=%d",
					httpClient.getStatusCode()));
		}
	}
}
