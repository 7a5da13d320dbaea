/*
 * Gateway lookup that retries instead of failing when the gateway signals 503. It overrides the
 * base lookup's 503 hooks: canHandle503Errors reports true, responseContains503 looks for "Error
 * 503" in the body, and handle503Retry waits and repeats the lookup. A login URL containing "Error
 * 503" in the final GIS response is retried the same way. A 302 reply without GIS tags is followed
 * to its Location target.
 */
package com.sollevel.auth.gc.states;

import com.sollevel.auth.gis.lookup.LookupState;
import com.sollevel.auth.gis.message.GisMessage;
import com.sollevel.auth.gis.message.GisUtil;
import com.sollevel.http2.HttpResponse2;
import com.sollevel.jsonlog.connection.ConnectionLog;
import com.sollevel.statemachine.StateMachine;
import com.sollevel.util.StringUtil2;

/**
 * Lookup state that retries when the gateway answers with a 503 error.
 *
 */
public class GCLookupState extends LookupState
{
	/**
	 * Shared by both 503 retry paths, so retryLimit caps their combined attempts within one entry.
	 */
	protected int retryCount = 0;

	public GCLookupState(StateMachine owner)
	{
		super("GCLookupState", owner);
	}

	public GCLookupState(String name, StateMachine owner)
	{
		super(name, owner);
	}

	@Override
	protected boolean canHandle503Errors()
	{
		return true;
	}

	@Override
	protected void handle503Retry(HttpResponse2 response, String url)
	{
		// Example: if retryLimit were 3, calls one to three delay and retry, and the fourth call
		// fails the lookup with 26011.
		if (retryCount < retryLimit)
		{
			retryCount++;
			ConnectionLog.info(ownerName, baseName, String.format("Attempt %d, URL : %s", retryCount, url));					
			handleDelay(4); // Delay before re-trying.
			continueLookup(url);
		}
		else
		{
			ConnectionLog.info(ownerName, baseName, "Max retry attempts exceeded");
			handleLookupFailed(response, 26011);
		}
	}

	@Override
	protected void handleNoGisTags(HttpResponse2 response)
	{
		int status = response.getResponseCode();
		// If we got a redirect response...
		if (status == 302)
		{
			++redirectCount;
			GisUtil util = new GisUtil(ownerName);
			String location = util.getRedirectURL(response);
			// A 302 without a usable Location fails the lookup with 17302 instead of falling back
			// to the base handling.
			if(StringUtil2.isNullOrEmpty(location))
			{
				String info = "Error: 302 Location header not found";
				ConnectionLog.logDiagInfoEx(ownerName, info);
				notifyLookupFailure(17302);
			}
			else
				super.continueLookup(location);
		}
		else
		{
			super.handleNoGisTags(response);
		}
	}

	@Override
	public void onEnter()
	{
		// The reset comes before the base entry, so any lookup it starts already has the full
		// retry budget.
		retryCount = 0;
		super.onEnter();
	}

	@Override
	protected void processFinalResponse(GisMessage gisInfo, HttpResponse2 response)
	{
		String loginURL = gisInfo.getLoginURL();
		ConnectionLog.info(ownerName, baseName, "loginURL = ", loginURL);
		if (loginURL != null && loginURL.contains("Error 503"))
		{
			if( retryCount < retryLimit)
			{
				retryCount++;
				handleDelay(4);
				// The retry goes to proxyUrl, not to the URL that produced this response.
				continueLookup(proxyUrl);
			}
			else
			{
				ConnectionLog.error(ownerName, "Max 503 attempts exceeded");
				// Once the limit is reached, the base handling gets the 503 login URL unchanged.
				super.processFinalResponse(gisInfo, response);
			}
		}
		else
		{
			super.processFinalResponse(gisInfo, response);
		}
	}

	@Override
	protected boolean responseContains503(HttpResponse2 response)
	{
		// A null body counts as no 503.
		return (response.getResponseBody() != null && response.getResponseBody().contains("Error 503"));
	}
}
