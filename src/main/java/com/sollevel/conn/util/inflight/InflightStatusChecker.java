/*
 * Runs a two-stage connectivity check against the configured in-flight endpoints and reports the
 * outcome to statusCallback. It also fetches flight details, which it broadcasts as an event.
 * checkInflightStatus requests the portal status, and only an "available" reply leads to the
 * service-status request, whose reply yields SUCCESS or FAILURE. A failed, empty or unparsable
 * portal reply falls back to the optional false-positive URL, where an HTTP 200 turns the result
 * into UNKNOWN. Every request runs asynchronously through HttpCallback, which routes each response
 * by its request id back to the matching handler. retryAfterSeconds, stored from the
 * service-status reply, feeds the interval reported with every status.
 */
package com.sollevel.conn.util.inflight;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.Network;
import android.os.Build;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;
import com.cytaren.proguard.NonObfuscateable;
import com.sollevel.inflight.AuthServiceConfig;
import com.sollevel.inflight.InflightUrlType;
import com.sollevel.bus.EventCenter;
import com.sollevel.conn.NetworkTransportHelper;
import com.sollevel.events.FlightInfoAvailableEvent;
import com.sollevel.http2.HttpClientFactory;
import com.sollevel.http2.HttpHeaders;
import com.sollevel.http2.HttpResponse2;
import com.sollevel.http2.ResponseListener;
import com.sollevel.util.NumberUtil;
import com.sollevel.util.OmLogger;
import com.sollevel.util.StringUtil2;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;

import javax.net.SocketFactory;

import org.json.JSONException;
import org.json.JSONObject;

class InflightStatusChecker extends InflightService
{
	private static final String LOG_TAG = "OM.UnitedInflightService";
	private static final String APPLICATION_ID = "YOUR_APPLICATION_ID";

	/**
	 * Request ids tag each async call so that the shared onResponse in HttpCallback can dispatch
	 * it to the right handler, so the values must stay distinct.
	 */
	private static final int SERVICE_STATUS_REQUEST = 10;
	private static final int PORTAL_STATUS_REQUEST = 20;
	private static final int FLIGHT_INFO_REQUEST = 30;
	private static final int FALSE_POSITIVE_CHECK_REQUEST = 40;

	private final String flightId;
	private final AuthServiceConfig.Api portalStatusApi;
	private final AuthServiceConfig.Api serviceStatusApi;
	private final AuthServiceConfig.Api flightInfoApi;
	private final AuthServiceConfig.Api falsePositiveApi;
	/**
	 * Server-supplied retry delay from the last parsed service-status reply; while it is zero or
	 * less, getCheckIntervalSeconds uses the configured service interval instead.
	 */
	private int retryAfterSeconds;
	private final Context context;
	
	InflightStatusChecker(AuthServiceConfig config, Context context)
	{
		this.flightId = config.authMethod; 
		this.portalStatusApi = config.getApi(InflightUrlType.PortalStatus);
		this.serviceStatusApi = config.getApi(InflightUrlType.ServiceStatus);
		this.flightInfoApi = config.getApi(InflightUrlType.FlightInformation);
		this.falsePositiveApi = config.getApi(InflightUrlType.FalsePositiveStatus);
		this.context = context;
	}
	
	/**
	 * Every status carries the interval computed at call time, so a retryAfterSeconds value stored
	 * just before this call is already reflected.
	 */
	private void notifyServiceStatus(ServiceStatus serviceStatus, int failureFlags)
	{
		if(statusCallback != null)
		{
			statusCallback.onServiceStatus(serviceStatus, failureFlags, this.getCheckIntervalSeconds());
		}
	}
	
	private void notifyParseException()
	{
		if(statusCallback != null)
		{
			statusCallback.onParseException();
		}
	}
	
	/**
	 * Returns the larger of the portal retry interval and the server interval, which is
	 * RetryAfterSeconds when positive and the service retry interval otherwise. It falls back to
	 * 5000 only when both are equal and not positive. Example: portal 30, RetryAfterSeconds 0,
	 * service 60 gives 60; portal 30, RetryAfterSeconds 10 gives 30; both 0 gives 5000.
	 */
	@Override
	int getCheckIntervalSeconds()
	{
		int interval = portalStatusApi.retryInterval;
		int serverSetInterval = retryAfterSeconds > 0 ? retryAfterSeconds : serviceStatusApi.retryInterval;
		if(interval <= serverSetInterval)
		{
			if(interval < serverSetInterval)
				interval = serverSetInterval;
			else if(interval <= 0)
				interval = 5000;
		}
		return interval;
	}
	
	@Override
	public void checkInflightStatus()
	{
		requestPortalStatus();
	}
	
	
	/**
	 * Independent of the status chain: handleFlightInfoResponse handles the reply, and a failed
	 * request is only logged.
	 */
	@Override
	public void getFlightInformation()
	{
		String url = flightInfoApi.url;
		HttpHeaders header =  new HttpHeaders();
		
		header.addHeader("X-IPASS-APPLICATION-ID", APPLICATION_ID);
		new HttpCallback(this).requestAsync(url, header, FLIGHT_INFO_REQUEST);
	}
		
	/**
	 * Fallback when the portal check gives no usable answer; without a configured false-positive
	 * endpoint the result is FAILURE with flags 128 straight away.
	 */
	private void checkFalsePositive()
	{
		if(falsePositiveApi != null)
		{
			OmLogger.info(LOG_TAG, "Checking false positive API");
			new HttpCallback(this).requestAsync(falsePositiveApi.url, null, FALSE_POSITIVE_CHECK_REQUEST);
		}else
			notifyServiceStatus(ServiceStatus.FAILURE, 128);
	}
	
	/**
	 * The result is true only when the false-positive URL answered HTTP 200; the flags stay 128
	 * either way and only the status changes.
	 */
	private void handleFalsePositiveResult(boolean result)
	{
		OmLogger.info(LOG_TAG, "isFalsePositive = ", result);
		if(result) 
			notifyServiceStatus(ServiceStatus.UNKNOWN, 128);
		else
			notifyServiceStatus(ServiceStatus.FAILURE, 128);
	}
	
	/**
	 * Requests the portal status (health check).
	 */
	private void requestPortalStatus()
	{
		String url = portalStatusApi.url;
		HttpHeaders header =  new HttpHeaders();
		
		header.addHeader("X-IPASS-APPLICATION-ID", APPLICATION_ID);
		new HttpCallback(this).requestAsync(url, header, PORTAL_STATUS_REQUEST);
	}
		
	/**
	 * A null response comes from HttpCallback.handleFailedResponse. Null, empty and unparsable
	 * bodies all go to the false-positive check, while a parsed status other than "available"
	 * fails directly without it.
	 */
	private void handlePortalStatusResponse(HttpResponse2 response)
	{
		if(response == null)
		{
			checkFalsePositive();
			return;
		}
				
		String jsonStr = response.getResponseBody();
		if(!StringUtil2.isNullOrEmpty(jsonStr))
		{
			try
			{
				JSONObject rootObj = new JSONObject(jsonStr);
				// getString throws JSONException when PortalStatus is missing, which sends control
				// to the parse-failure branch.
				String portalStatus = rootObj.getString("PortalStatus");	

				if(portalStatus != null && portalStatus.equals("available"))
				{
					OmLogger.info(LOG_TAG, "Health check success! Performing internet check..");
					requestInternetCheck();
				}else
				{
					OmLogger.error(LOG_TAG, "Not available");
					notifyServiceStatus(ServiceStatus.FAILURE, 128);
				}
			}catch(JSONException e)
			{
				OmLogger.error(LOG_TAG, "JSONException : ", e.getMessage());
				notifyParseException();
				// The callback receives onParseException first and then a status from the
				// false-positive check.
				checkFalsePositive();
			}			
		}else
			checkFalsePositive();
	}
	
	/**
	 * Network.getSocketFactory needs API 21; when the helper has no transport network this returns
	 * null, and the client builder receives null.
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private SocketFactory getTransportSocketFactory()
	{
		Network n = NetworkTransportHelper.getInstance(context).getTransportNetwork();
		return n != null  ? n.getSocketFactory() : null;
	}

	/**
	 * Requests the service status (internet check).
	 */
	private void requestInternetCheck()
	{
		String url = serviceStatusApi.url;
		HttpHeaders header =  new HttpHeaders();
		
		header.addHeader("X-IPASS-APPLICATION-ID", APPLICATION_ID);
		new HttpCallback(this).requestAsync(url, header, SERVICE_STATUS_REQUEST);
	}
	
	/**
	 * Internet-stage failures report flags 129, while portal-stage outcomes report 128; success
	 * reports -1.
	 */
	private void handleServiceStatusResponse(HttpResponse2 response)
	{
		if(response == null)
		{
			notifyServiceStatus(ServiceStatus.FAILURE, 129);
			return;
		}
		
		String jsonStr = response.getResponseBody();
		// An empty body passes this test, but new JSONObject("") throws JSONException, so it ends
		// in the catch branch with FAILURE.
		if(jsonStr == null)
		{
			notifyServiceStatus(ServiceStatus.FAILURE, 129);
			return;
		}
		
		try
		{
			JSONObject rootObj = new JSONObject(jsonStr);
			String internetStatus = rootObj.getString("ConnectionState");	
			// Stored before notifying so that the interval sent with this status already uses it.
			// If either key is missing, getString throws first and the previous retryAfterSeconds
			// is kept.
			retryAfterSeconds = NumberUtil.getInteger(rootObj.getString("RetryAfterSeconds"));
			
			if(internetStatus != null && internetStatus.equals("available"))
				notifyServiceStatus(ServiceStatus.SUCCESS, -1);
			else
				notifyServiceStatus(ServiceStatus.FAILURE, 129);
			
		}catch(JSONException e)
		{
			OmLogger.error(LOG_TAG, "JSONException : ", e.getMessage());
			notifyParseException();
			notifyServiceStatus(ServiceStatus.FAILURE, 129);
		}
	}
	
	/**
	 * Handles the flight info response and broadcasts the parsed flight info.
	 */
	private void handleFlightInfoResponse(HttpResponse2 response)
	{
		FlightInfoResponse fir = null;
		if(response == null || response.getResponseBody() == null)
		{
			OmLogger.info(LOG_TAG, "Cannot process inflight info");
			return;
		}
		
		try
		{
			// Gson leaves absent keys as null strings and IsSynthetic as false; malformed JSON is
			// logged, fir stays null and nothing is broadcast.
			fir = new Gson().fromJson(response.getResponseBody(), FlightInfoResponse.class);
		}catch(JsonSyntaxException jse)
		{
			OmLogger.error(LOG_TAG, jse.getMessage());
		}
		
		if(fir != null)
		{		
			// The builder is seeded with flightId, which comes from config.authMethod rather than
			// from the response.
			UnitedFlightInfo.UnitedFlightInfoBuilder builder = new UnitedFlightInfo.UnitedFlightInfoBuilder(flightId);
			UnitedFlightInfo fi = builder.withFlightGUID(fir.flightGuid)
					.withFlightNumber(fir.flightNumber).withNoseNumber(fir.noseNumber)
					.withArrivalIATA(fir.arrivalIata).withOriginIATA(fir.originIata)
					.withDepartureTime(fir.scheduledDepartureTimeLocal)
					.withSynthetic(fir.isSynthetic)
					.build();
			
			OmLogger.infoFiltered(1, LOG_TAG, "FlightInfo = ", fi.toString());
			EventCenter.getInstance().broadcast(new FlightInfoAvailableEvent(fi));
		}
	}
		
	/**
	 * Gson binding for the flight-info body. SerializedName maps the server's capitalised keys
	 * onto these fields, so renaming a field does not affect parsing but changing an annotation
	 * value does.
	 */
	static class FlightInfoResponse implements NonObfuscateable
	{
		@SerializedName("FlightGUID")
		private String flightGuid;
		@SerializedName("FlightNumber")
		private String flightNumber;
		@SerializedName("NoseNumber")
		private String noseNumber;
		@SerializedName("OriginIATA")
		private String originIata;
		@SerializedName("ArrivalIATA")
		private String arrivalIata;
		@SerializedName("ScheduledDepartureTimeLocal")
		private String scheduledDepartureTimeLocal;
		@SerializedName("IsSynthetic")
		private boolean isSynthetic;
	}

	/**
	 * Holds its checker only through a weak reference and forwards each result only while get()
	 * still returns it; each request creates a new instance, which passes itself as the listener.
	 */
	private class HttpCallback implements ResponseListener
	{
		private final WeakReference<InflightStatusChecker> owner;
		private HttpCallback(InflightStatusChecker checker)
		{
			owner = new WeakReference<InflightStatusChecker>(checker);
		}
		
		private void forwardPortalStatus(HttpResponse2 response)
		{
			if(owner.get() != null)
				owner.get().handlePortalStatusResponse(response);
		}
		
		private void forwardServiceStatus(HttpResponse2 response)
		{
			if(owner.get() != null)
				owner.get().handleServiceStatusResponse(response);
		}
		
		private void forwardFlightInfo(HttpResponse2 response)
		{
			if(owner.get() != null)
				owner.get().handleFlightInfoResponse(response);
		}
		
		
		private void forwardFalsePositiveResult(boolean result)
		{
			if(owner.get() != null)
				owner.get().handleFalsePositiveResult(result);
		}
		
		@Override
		public void onResponse(HttpResponse2 response)
		{
			// Success and failure are split first, then each side switches on the request id set
			// in requestAsync; ids not listed are ignored.
			if(response.isSuccess())
				handleSuccessResponse(response);
			else
				handleFailedResponse(response);
		}
		
		private void handleSuccessResponse(HttpResponse2 response)
		{
			switch(response.getRequestId())
			{
				case FLIGHT_INFO_REQUEST:
					forwardFlightInfo(response);
					break;
					
				case PORTAL_STATUS_REQUEST:
					forwardPortalStatus(response);
					break;
					
				case SERVICE_STATUS_REQUEST:
					forwardServiceStatus(response);
					break;
					
				case FALSE_POSITIVE_CHECK_REQUEST:
					// Only HTTP 200 counts as a false positive; any other code on a response
					// marked successful reports false.
					if(response.getResponseCode() == HttpURLConnection.HTTP_OK)
						forwardFalsePositiveResult(true); 
					else
						forwardFalsePositiveResult(false);
					
					break;
			}
		}
		
		/**
		 * Portal and service failures are forwarded as a null response, so their handlers take the
		 * same path as an unusable body; flight-info failures are only logged and produce no
		 * event.
		 */
		private void handleFailedResponse(HttpResponse2 response)
		{
			switch(response.getRequestId())
			{
				case FLIGHT_INFO_REQUEST:
					OmLogger.info(LOG_TAG, String.format("Flight info failed! - %s", response.getThrowable()));
					break;
					
				case PORTAL_STATUS_REQUEST:
					OmLogger.info(LOG_TAG, String.format("Health check failed! - %s", response.getThrowable()));
					forwardPortalStatus(null);
					break;
					
				case SERVICE_STATUS_REQUEST:
					OmLogger.info(LOG_TAG, String.format("Internet check failed! - %s", response.getThrowable()));
					forwardServiceStatus(null);
					break;
					
				case FALSE_POSITIVE_CHECK_REQUEST:
					OmLogger.info(LOG_TAG, String.format("False positive check failed! - %s", response.getThrowable()));
					forwardFalsePositiveResult(false);
					break;
			}
		}
		
		void requestAsync(String url, HttpHeaders headers, int requestId)
		{
			// Each call builds a fresh client with connection and read timeouts of 60, followed
			// redirects and the transport network's socket factory when one was found.
			HttpClientFactory.getIpassHttpClientBuilder()
			.setConnectionTimeout(60)
			.setReadTimeout(60)
			.setFollowRedirects(true)
			.setSocketFactory(getTransportSocketFactory())
			.createIpassHttpClient()
			.getAsync(requestId, url, null, headers, this);
		}
	}
}
