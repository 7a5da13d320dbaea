/*
 * sendClientRecord reads the SQM client URL, builds the body with buildClientRecord and posts it
 * through an OMHttpClient that has this object as its callback. httpInterfaceCallback then reads
 * the status from that same client. buildClientRecord assembles a clientList XML from the stored
 * client id and its timestamp, profile values from ConfigManager and platform values from Build.
 */
package com.sollevel.sqm;

import android.content.Context;
import android.os.Build;

import com.sollevel.config.ApplicationPrefs;
import com.sollevel.config.ConfigManager;
import com.sollevel.config.UserPreferences;
import com.sollevel.http.HttpCallback;
import com.sollevel.http.HttpRequest2;
import com.sollevel.http.OMHttpClient;
import com.sollevel.util.OmLogger;
import com.sollevel.util.StringUtil2;

/**
 * Sends the SQM client record (who this client is: client id, company, profile, platform and
 * device) to the SQMClient service URL. Nothing is sent without a client id or a URL.
 */
public class ClientRecordSender implements HttpCallback
{
	private static final String TAG = "OM.ClientRecordSender";
	private final Context context;
	private final OMHttpClient httpClient;

	public ClientRecordSender(Context context)
	{
		this.context = context;
		httpClient = new OMHttpClient(this, "ExampleSQM");
		// The body is XML, so the request is sent as text/xml.
		httpClient.setContentType("text/xml");
	}

	private static void appendElement(StringBuilder sb, String name, String value)
	{
		// A null or empty value leaves the element out, so the record holds only the fields that
		// are known.
		if (!StringUtil2.isNullOrEmpty(value))
		{
			sb.append(String.format("<%s>%s</%s>\n", name, value, name));
		}
	}

	String buildClientRecord()
	{
		ConfigManager config = ConfigManager.getInstance(context);
		String clientId = ApplicationPrefs.getInstance(context).getClientID();
		if (StringUtil2.isNullOrEmpty(clientId))
		{
			// A null result tells sendClientRecord to skip the request.
			return null;
		}
		StringBuilder sb = new StringBuilder(512);
		// The client element always starts with clientId and platform is always present; the other
		// fields follow in a fixed order when they have values.
		sb.append("<clientList><client>\n");
		sb.append(String.format("<clientId timestamp=\"%s\">%s</clientId>\n",
				UserPreferences.getInstance(context).getClientIDTimestamp(), clientId));
		appendElement(sb, "companyId", config.getCompanyID());
		appendElement(sb, "profileId", config.getProfileID());
		appendElement(sb, "profileVersion", config.getProfileVersion());
		appendElement(sb, "platform", "Android");
		appendElement(sb, "osVersion", Build.VERSION.RELEASE);
		appendElement(sb, "manufacturer", Build.MANUFACTURER);
		appendElement(sb, "model", Build.MODEL);
		sb.append("</client></clientList>");
		return sb.toString();
	}

	/**
	 * Posts the record without waiting; the answer is only logged.
	 */
	public void sendClientRecord()
	{
		String url = ConfigManager.getInstance(context).getSqmClientUrl();
		String record = buildClientRecord();
		if (StringUtil2.isNullOrEmpty(url) || record == null)
		{
			OmLogger.info(TAG, "No SQM client URL or client id, client record not sent");
			return;
		}
		httpClient.sendHttpRequest(url, 1, record, false, 20);
	}

	@Override
	public void httpInterfaceCallback(HttpRequest2 req)
	{
		// Any status other than 200, including other 2xx codes, is logged as a failure.
		if (httpClient.getStatusCode() == 200)
		{
			OmLogger.info(TAG, "Client record sent");
		}
		else
		{
			OmLogger.error(TAG, String.format("Failed to send client record: HTTP status=%d",
					httpClient.getStatusCode()));
		}
	}
}
