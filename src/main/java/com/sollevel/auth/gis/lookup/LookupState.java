/*
 * Runs the GIS lookup step of a login. On entry it either parses the HTTP response already carried
 * in the LoginRequest payload or requests the start URL. It then follows 302 redirects,
 * meta-refresh pages and proxy-supplied URLs until a page yields a GIS message. From there it
 * posts an AuthenticateEvt with the login URLs, an AuthSuccessEvt when the page shows the user is
 * already logged in, or a LookupFailedEvt with a numeric error code. currentUrl, amIOnUrl,
 * proxyUrl, redirectCount and tlsProtocols are shared with the asynchronous HTTP callbacks and are
 * reset in onEnter before the payload is processed.
 */
package com.sollevel.auth.gis.lookup;

import com.sollevel.accumulator.GroupAccumulator;
import com.sollevel.accumulator.LeafAccumulator;
import com.sollevel.auth.gis.events.AuthSuccessEvt;
import com.sollevel.auth.gis.events.AuthenticateEvt;
import com.sollevel.auth.gis.events.LookupFailedEvt;
import com.sollevel.auth.gis.message.GisMessage;
import com.sollevel.auth.gis.message.GisUtil;
import com.sollevel.auth.gis.model.LoginRequest;
import com.sollevel.config.ConfigManager;
import com.sollevel.http2.HttpClientFactory;
import com.sollevel.http2.HttpResponse2;
import com.sollevel.http2.ResponseHandler;
import com.sollevel.jsonlog.connection.ConnectionLog;
import com.sollevel.statemachine.StateMachine;
import com.sollevel.util.AppConstants;
import com.sollevel.util.AppUtil;
import com.sollevel.util.StringUtil2;

public class LookupState extends GisBaseState
{
	/**
	 * Static, so when selectRetryUrl lowers it to 2 the change applies to every instance, and
	 * onEnter does not restore it.
	 */
	protected static int retryLimit = 5;
	/**
	 * Counts 302 and meta-refresh hops in one lookup; it is reset to 0 in onEnter, and a hop that
	 * raises it above 6 fails with 17502.
	 */
	protected int redirectCount;
	protected String proxyUrl;
	private String currentUrl;
	/**
	 * Starts as the configured value from onEnter; processPayload replaces it with the payload
	 * response URL or the start URL. It is passed on in AuthenticateEvt and used as the
	 * last-resort retry URL.
	 */
	private String amIOnUrl;
	private String[] tlsProtocols;
	
	public LookupState(StateMachine stateMachine)
	{
		this("LookupState: ", stateMachine);
	}
	
	public LookupState(String name, StateMachine stateMachine)
	{
		super(name, stateMachine);
	}
	
	/**
	 * tlsProtocols is stored before any request, because continueLookup builds its HTTP client
	 * with them. A response already in the payload is parsed without a new request; otherwise the
	 * start URL is fetched.
	 */
	private void processPayload(LoginRequest request)
	{
		HttpResponse2 response = request.getHttpResonseData();
		tlsProtocols = request.getTLSProtocols();
		if (response != null)
		{
			amIOnUrl = response.getURL();
			extractWisprTags(response);
		}
		else
		{
			amIOnUrl = request.getStartUrl();
			continueLookup(amIOnUrl);
		}
	}
	
	
	
	// This method is called when the GIS message received has messageType == 110. 
	// It re-submits the request with the URL the proxy hands back to us
	private void handleProxyDetected(final GisMessage gisMessage)
	{
		// wait for indicated GIS delay before proceeding further
		super.handleDelay(gisMessage.getDelay());
		
		String url = gisMessage.getNextURL();
		
		ConnectionLog.logDiagInfoEx(ownerName, baseName,"processing next url from proxy: ",  StringUtil2.isNullOrEmpty(url) ? "empty next url" : url);
		
		// if proxy returns empty next url, it means use the original requested URL; before any
		// request of this lookup that is the URL of the payload's response
		if (StringUtil2.isNullOrEmpty(url))
			url = StringUtil2.isNullOrEmpty(currentUrl) ? amIOnUrl : currentUrl;

		// Each proxy hop is recorded as its own AuthLoginURLTrace group holding the URL that will
		// be requested next.
		GroupAccumulator trace = new GroupAccumulator("AuthLoginURLTrace");
		trace.addLeafAccumulator(new LeafAccumulator("URL", url));
		super.addAccumulator(trace);
				
		// Kept so that selectRetryUrl can tell when a response came back from this proxy URL.
		proxyUrl = url;

		ConnectionLog.i(ownerName, String.format("Proxy URL = %s", proxyUrl));

		continueLookup(url);
	}
	
	/**
	 * Dispatches on message type, then response code. For example, type 100 with code 0 starts
	 * authentication and type 110 with code 200 follows the proxy URL. Codes 105 and 255 map to
	 * 17105 and 17255, and any other type or code fails with 17001.
	 */
	private void handleGisMessage(GisMessage gisMessage, HttpResponse2 response)
	{
		super.addLeafAccumulator(new LeafAccumulator("GISMessage", gisMessage.toString()));
		int messageType = gisMessage.getMessageType();
		int responseCode = gisMessage.getResponseCode();
		
		ConnectionLog.i(ownerName, baseName, String.format("message type:%s, responseCode %s", messageType, responseCode));
		
		switch(messageType)
		{
			case 100: 
			{
				switch (responseCode)
				{
					case 0: 
					{
						processFinalResponse(gisMessage, response);
						break;
					}
					
					case 105:
					{
						ConnectionLog.logDiagInfoEx(ownerName, baseName, String.format("message type: INITIAL_REDIRECT, response code: %d", responseCode));
						notifyLookupFailure(17105);
						break;
					}

					case 255:
					{
						ConnectionLog.logDiagInfoEx(ownerName, baseName, String.format("message type: INITIAL_REDIRECT, response code: %d", responseCode));
						notifyLookupFailure(17255);
						break;
					}

					default: 
					{
						ConnectionLog.logDiagInfoEx(ownerName, baseName, String.format("unhandled GIS response code during INITIAL_REDIRECT: %d", responseCode));
						notifyLookupFailure(17001);
						break;
					}
				}
				break;
			}
			
			case 110:
			{
				switch (responseCode)
				{
					case 200:
					{
						ConnectionLog.logDiagInfoEx(ownerName, baseName, String.format("message type: PROXY_DETECTED, response code: %d", responseCode));
						handleProxyDetected(gisMessage);
						break;
					}

					case 255:
					{
						ConnectionLog.logDiagInfoEx(ownerName, baseName, String.format("message type: PROXY_DETECTED, response code: %d", responseCode));
						notifyLookupFailure(17255);
						break;
					}
					default:
					{
						ConnectionLog.logDiagInfoEx(ownerName, baseName, String.format("unhandled GIS response code for message PROXY_DETECTED: %d", responseCode));
						notifyLookupFailure(17001);
						break;
					}
				}
			}
			// This break ends case 110 after the inner switch, so control does not fall into the
			// default failure.
			break;
			
			default: 
			{
				ConnectionLog.logDiagInfoEx(ownerName, baseName, String.format("unhandled message type: %s", messageType));
				notifyLookupFailure(17001);
				break;
			}
		}
		
	}
	
	
	
	private void extractWisprTags(HttpResponse2 response)
	{
		// store gis tags & log it
		addGisResponseDataToLoginInfoAccumulator("lookup",response);
		
		processHttpResponse(response);
	}
	
	
	
	/**
	 * -4 becomes 23420 and every other status becomes 17402, and the response body is kept in the
	 * error trace.
	 */
	private void handleUnhandledHttpStatus(HttpResponse2 response, int httpResponse)
	{
		// map the HTTP status to a lookup error code
		int errorCode = 0;
		
		switch (httpResponse)
		{
			case -4 : 
				errorCode = 23420; 
				break;
			default : 
				errorCode = 17402;
				break;
		}

		ConnectionLog.logDiagInfoEx(ownerName, baseName, String.format("unhandled Http status code: %d", httpResponse));
		super.addErrorTrace(String.valueOf(httpResponse), response.getResponseBody());
		
		notifyLookupFailure(errorCode);
	}
	
	
	/**
	 * Reached from onSuccess for statuses other than 200 and 302 when 503 handling declines; it
	 * always fails with 17402.
	 */
	private void encodeResponseBody(HttpResponse2 response)
	{
		int httpResponse = response.getResponseCode();
		ConnectionLog.e(ownerName, baseName, String.format("GIS failure: HTTP code = %d", httpResponse));
		super.addErrorTrace(String.valueOf(response.getResponseCode()), response.getResponseBody());
		// store gis tags & log it
		addGisResponseDataToLoginInfoAccumulator("lookup", response);
		notifyLookupFailure(17402);
	}

	
	/**
	 * Returns true only when a subclass enables 503 handling and the response is recognised as a
	 * 503. With the defaults here it is always false, so each caller goes on to its own failure
	 * code.
	 */
	private boolean encodeGisInfo(HttpResponse2 response)
	{
		boolean handledHttpStatus = false;
		if (canHandle503Errors() && responseContains503(response))
		{
			ConnectionLog.i(ownerName, baseName, "Handling 503 error for response : ", response.getResponseBody());
			handle503Retry(response, selectRetryUrl(response));
			handledHttpStatus = true;
		}
		else
			ConnectionLog.i(ownerName, baseName, "Will not handle 503");
		
		return handledHttpStatus;
	}
	
	
	/**
	 * Priority order: the proxy URL when the response came from it, then the last requested URL,
	 * then amIOnUrl. The last case also drops the shared retry limit to 2.
	 */
	private String selectRetryUrl(HttpResponse2 response)
	{
		String retryUrl = "";
		if (proxyUrl != null && response.getURL().equals(proxyUrl))
			retryUrl = proxyUrl;
		else if (!StringUtil2.isNullOrEmpty(currentUrl))
			retryUrl = currentUrl;
		else
		{
			retryUrl = amIOnUrl;
			retryLimit = 2;
		}
		return retryUrl;
	}
	
	protected boolean canHandle503Errors()
	{
		return false;
	}
	
	/**
	 * Records the hop count and URL, then sends an asynchronous request. The result comes back
	 * through the callbacks below, so this method returns before the response is handled.
	 */
	protected void continueLookup(String lookupUrl)
	{
		ConnectionLog.i(ownerName, baseName, String.format("lookup URL: %s", lookupUrl));
		// The redirect count is refreshed through updateLeafAccumulator on every hop, while each
		// LookupURL goes through addLeafAccumulator.
		super.getAccumulator().updateLeafAccumulator(new LeafAccumulator("GISRedirectCount", String.valueOf(redirectCount)));
		super.addLeafAccumulator(new LeafAccumulator("LookupURL", lookupUrl));
		// currentUrl is set before the request is handed off, so the response callback, where
		// the proxy fallback and selectRetryUrl read it as the URL to repeat, sees this URL.
		currentUrl = lookupUrl;
		
		new HttpClientFactory().getApacheInstance(AppConstants.appName, tlsProtocols)
				.sendHttpRequest(lookupUrl, 0, null, 
				new ResponseHandler()
				{
					@Override
					public void onError(HttpResponse2 response)
					{
						// Transport errors map the same way as unhandled statuses: -4 becomes
						// 23420 and anything else becomes 17402. getThrowable is expected to be
						// set on this path.
						int responseCode = response.getResponseCode();	
						ConnectionLog.e(ownerName, baseName, String.format("Http error. Code = %d", responseCode));

						// attempt to store gis tags & log it
						addGisResponseDataToLoginInfoAccumulator("lookup", response);
						LookupState.this.addErrorTrace(String.valueOf(responseCode), response.getThrowable().getMessage());
						switch (responseCode)
						{
							case -4 : notifyLookupFailure(23420);
									  break;
							default : notifyLookupFailure(17402);
									  break;
						}
					}
					
					@Override
					public void onSuccess(HttpResponse2 response)
					{
						switch (response.getResponseCode())
						{
							// 302 is treated like 200 so its body is checked for GIS tags first;
							// if it has none, handleNoGisTags follows the Location header.
							case 200: 
							case 302: 
									  extractWisprTags(response);
									  break;
							default :	
									  // Any other status gets a chance at 503 handling first and
									  // otherwise fails with 17402.
									  if (!encodeGisInfo(response))
										  encodeResponseBody(response);		  
						}
					}
				}
		);
	}

	
	/**
	 * This hook and handle503Retry are only used when canHandle503Errors is overridden to return
	 * true.
	 */
	protected boolean responseContains503(HttpResponse2 response)
	{
		return false;
	}


	protected void handle503Retry(HttpResponse2 response, String retryUrl)
	{

		ConnectionLog.e(ownerName, "Should never come here. Something is wrong!!");
	}

	
	/**
	 * Same steps as encodeResponseBody, but the caller picks the error code.
	 */
	protected void handleLookupFailed(HttpResponse2 response, int errorMessage)
	{
		int httpResponse = response.getResponseCode();
		ConnectionLog.e(ownerName, baseName, String.format("GIS failure: HTTP code = %d", httpResponse));
		super.addErrorTrace(String.valueOf(response.getResponseCode()), response.getResponseBody());
		addGisResponseDataToLoginInfoAccumulator("lookup", response);
		notifyLookupFailure(errorMessage);
	}
	
	/**
	 * Handles pages without GIS tags. A 200 may mean the user is already logged in or may carry a
	 * meta-refresh, a 302 is followed through its Location header, and any other status fails.
	 */
	protected void handleNoGisTags(HttpResponse2 response)
	{
		int httpResponse = response.getResponseCode();

		switch (httpResponse)
		{
			case 200:
						String pageBody = response.getResponseBody();
						// check if we have already logged in
						String amIOn = ((LoginRequest)super.getPayload()).getAmIOnresponse();
						// amIOn is marker text from the payload; finding it in the body means the
						// user is already online, so success code 14407 is posted and the lookup
						// stops.
						if (!StringUtil2.isNullOrEmpty(amIOn) && 
								pageBody != null && pageBody.contains(amIOn))
						{
							ConnectionLog.logDiagInfoEx(ownerName, baseName, "GIS already logged in");
							AuthSuccessEvt authSuccessEvt = new AuthSuccessEvt(null, 14407,
									null);
							authSuccessEvt.setAccumulator(accumulator);
							postEvent(authSuccessEvt);
							return;
						}
						
						// A meta-refresh URL is followed like a redirect and counted against the
						// same redirect limit.
						String metarefreshURL = new GisUtil(ownerName).getMetarefreshURL(pageBody);
						// With no meta-refresh, an empty body fails with 17508; otherwise 503
						// handling gets a chance before failing with 17103 for missing tags.
						if (StringUtil2.isNullOrEmpty(metarefreshURL))
						{
							if (StringUtil2.isNullOrEmpty(response.getResponseBody()))
							{
								ConnectionLog.logDiagInfoEx(ownerName, baseName, "Error: Empty page.");
								notifyLookupFailure(17508);
							}
							else if (!encodeGisInfo(response))
							{
								ConnectionLog.logDiagInfoEx(ownerName, baseName, "Error: no gis tags found");
								notifyLookupFailure(17103);
							}
							return;
						}
						else if (++redirectCount > 6)
							notifyLookupFailure(17502);
						else
						{
							// Reached only when the pre-incremented count is at most 6; for
							// example, a count of 4 rises to 5 and this hop is followed.
							ConnectionLog.i(ownerName, baseName, "got metarefresh URL: " + metarefreshURL);
							continueLookup(metarefreshURL);
						}
						break;
			case 302:		
						redirectCount++;
			
						// The counter is raised before the check, so six redirects (302s and
						// meta-refresh hops together) are followed and the seventh fails with
						// 17502. onEnter resets it.
						if (redirectCount > 6)
						{
							ConnectionLog.logDiagInfoEx(ownerName, baseName, "GIS failure, redirect count exceeded!!!");
							notifyLookupFailure(17502);
							return;
						}
						// A 302 without a usable Location header fails with 17302 unless 503
						// handling takes it.
						String redirectURL = new GisUtil(ownerName).getRedirectURL(response);
						if (StringUtil2.isNullOrEmpty(redirectURL))
						{
							if (!encodeGisInfo(response))
							{
								ConnectionLog.logDiagInfoEx(ownerName, baseName, "Error: 302 Location header not found");
								notifyLookupFailure(17302);
							}
							return;
						}
						else
						{
							ConnectionLog.i(ownerName, baseName, "got redirect URL: " + redirectURL);
							continueLookup(redirectURL);
						}
						break;

			// A 503 that the subclass hook declines ends in handleUnhandledHttpStatus, which gives
			// 17402.
			case 503:
						if (!encodeGisInfo(response))
							handleUnhandledHttpStatus(response, httpResponse);
						break;
			default :
					handleUnhandledHttpStatus(response, httpResponse);
					break;
		}

	}
		

	/**
	 * Every failure path ends here: it records the result with "0" as the lookup outcome and posts
	 * the event. No further request is sent from the failure branches.
	 */
	protected void notifyLookupFailure(int errorMessage)
	{
		addAuthenticationResult(errorMessage, "0"); // lookup failed
		LookupFailedEvt lookupFailedEvt = new LookupFailedEvt(errorMessage);
		lookupFailedEvt.setAccumulator(accumulator);
		postEvent(lookupFailedEvt);
	}
	
	
	/**
	 * State is reset before processPayload runs, because the payload may start a request whose
	 * callbacks read these fields. The payload must be a LoginRequest, or the cast throws.
	 */
	@Override
	public void onEnter()
	{
		super.onEnter();
		redirectCount = 0;
		currentUrl = "";
		amIOnUrl = ConfigManager.getInstance(super.appContext).getAmIOnUrl();
		proxyUrl = "";
		processPayload((LoginRequest)super.getPayload());
	}
		
	/**
	 * Records the login URL and location, then hands amIOnUrl, the login and abort URLs, the TLS
	 * protocols and the insecure-login setting to the authentication step.
	 */
	protected void processFinalResponse(GisMessage gisMessage,  HttpResponse2 response)
	{
		super.addLeafAccumulator(new LeafAccumulator("loginUrl", gisMessage.getLoginURL()));
		super.addLeafAccumulator(new LeafAccumulator("locationId", gisMessage.getAccessLocation()));
		super.addLeafAccumulator(new LeafAccumulator("locationDescription", gisMessage.getLocationName()));
		
		LoginRequest loginRequest = (LoginRequest)getPayload();
		AuthenticateEvt authenticateEvt = new AuthenticateEvt(amIOnUrl, gisMessage.getLoginURL(), gisMessage.getAbortLoginURL(), tlsProtocols, loginRequest.getAllowedInSecureLogin());
		authenticateEvt.setAccumulator(accumulator);
		postEvent(authenticateEvt);
	}
	
	/**
	 * The body is logged through a filter, then parsed. A null GisMessage means no GIS tags were
	 * found, so the discovery trace is stored and the no-tag rules apply.
	 */
	protected void processHttpResponse(HttpResponse2 response)
	{
		String pageBody = response.getResponseBody();
		ConnectionLog.i(ownerName, baseName, "AP/Gateway response: ", 
				AppUtil.getLogFilteredString(pageBody, 1));
		GisMessage gisMessage = new GisUtil(ownerName).getGISInfo(pageBody);
		if (gisMessage != null)
		{
			ConnectionLog.i(ownerName, baseName, String.format("Parsed info: %s", gisMessage.toString()));
			handleGisMessage(gisMessage, response);
		}
		else
		{
			// cannot find proper gis tags from response, we need to decide if we 
			// need to handle this as an error scenario or we need to check 
			// additional scenarios
			// of an HTML login page being delivered to us.
			
			super.addDiscoveryTrace(response.getURL(), pageBody);
			handleNoGisTags(response);
		}
	}
	
}
