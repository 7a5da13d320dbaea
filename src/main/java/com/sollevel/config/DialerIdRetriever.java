/*
 * Fetches a dialer ID over HTTP and hands a valid one to a DialerIdListener. The constructor fixes
 * the client's ACA key header and content type. getDialerId records the listener and sends the
 * request, and httpInterfaceCallback inspects the status code when the response arrives. The
 * listener's state decides whether a 200 response is accepted, and any other status resets that
 * state to INIT.
 */
package com.sollevel.config;

import java.net.HttpURLConnection;

import com.sollevel.http.HttpCallback;
import com.sollevel.http.HttpRequest2;
import com.sollevel.http.OMHttpClient;
import com.sollevel.util.OmLogger;
import com.sollevel.util.StringUtil2;

public class DialerIdRetriever implements HttpCallback
{
	DialerIdListener listener;
	OMHttpClient httpRequest = null;
	private final String acaKeyHeader = "X-OM-ACA-Key";
	private final String acaKey;
	
	public interface DialerIdListener
	{
		public ApplicationPrefs.ClientIdState getState();
		public void handleReceivedDialerId(String dialerId);
		public void setState(ApplicationPrefs.ClientIdState state);
	}

	public DialerIdRetriever(String url, String contentType, String aca_Key)
	{
		acaKey = aca_Key;
		httpRequest = new OMHttpClient(this, url, true);
		httpRequest.setHeader(acaKeyHeader, acaKey);
		httpRequest.setContentType(contentType);
	}

	// valid characters are ^, _, numeric, lower and uppercase alphabets
	static boolean isValidDialerId(String dialerId)
	{
		// Returns false for null or empty input. The loop stops at the first character outside the
		// allowed set, so i reaches length only when every character passes: "ab_9" is valid,
		// while "ab-9" stops at index 2.
		boolean result = false;
		int i, length;

		if (StringUtil2.isNullOrEmpty(dialerId))
		{
			return result;
		}

		length = dialerId.length();
		for (i = 0; i < length; i++)
		{
			if ("_^abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".indexOf(dialerId.charAt(i)) < 0)
			{
				break;
			}
		}
		if (i == length)
		{
			result = true;
		}
		return result;
	}

	public void getDialerId(String url, int httpMethod, DialerIdListener listener)
	{
		// The listener must be set before the request goes out, because the callback reads it.
		this.listener = listener;
		httpRequest.sendHttpRequest(url, httpMethod, null);
	}

	@Override
	public void httpInterfaceCallback(HttpRequest2 request)
	{
		// Holds this instance's lock so that two callbacks cannot interleave their reads and
		// listener updates.
		synchronized (this)
		{
			int responseCode = httpRequest.getStatusCode();
			OmLogger.info("DialerIdRetriever", new Object[] { "received response code: " + responseCode });
			switch (responseCode)
			{
			case HttpURLConnection.HTTP_OK:
				// A 200 response is used only while the listener is retrieving a client ID;
				// otherwise it is ignored and the state is left as it is.
				if (listener.getState() == ApplicationPrefs.ClientIdState.RETRIEVING_CLIENT_ID)
				{
					String dialerId = httpRequest.getResponseData();                
					if (isValidDialerId(dialerId))
					{
						listener.handleReceivedDialerId(dialerId);
					}
					else
					{
						OmLogger.error("DialerIdRetriever", "invalid dialerid: ", dialerId);
					}
				}
				break;
			default:
				listener.setState(ApplicationPrefs.ClientIdState.INIT);
				break;
			}
		}
	}
}
