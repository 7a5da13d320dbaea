/*
 * Turns DsRegistrationData into a JSON body, posts it to the configured registration URL with a
 * key header, and parses the reply to report success through a callback. registerDSUsingAs builds
 * the body, creates a RegistrationRequest and sends it. RegistrationRequest handles the response
 * right after the send call returns: it checks the status code, parses the body with
 * DsRegisterResponseParser and passes the result to the RegistrationCallback. The callback has to
 * be set with registerCallback before registerDSUsingAs, or the result is only logged.
 */
package com.sollevel.auth.ixvirio;

import android.content.Context;

import com.sollevel.AppResources;
import com.sollevel.config.ConfigManager;
import com.sollevel.config.DsRegisterResponseParser;
import com.sollevel.http.HttpCallback;
import com.sollevel.http.HttpRequest2;
import com.sollevel.http.OMHttpClient;
import com.sollevel.jsonlog.connection.ConnectionLog;
import com.sollevel.util.AppConstants;
import com.sollevel.util.StringUtil2;

import java.io.ByteArrayInputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class IxviRioRegistrationHelper
{
	private static final String logTag = "OM.DSRegistrationHelper";
	private RegistrationCallback callback;
	
	public interface RegistrationCallback 
	{
		public void onDSRegistrationCallback(boolean success);
	}
	
	public void registerCallback(RegistrationCallback callback) 
	{
		this.callback = callback;
	}
	
	public JSONObject getJSONObjectForDSReg(DsRegistrationData regData)
	{
		JSONObject data = new JSONObject();
        try
		{
        	data.put("dsRegType", regData.type);
        	data.put("dsRegUuid", regData.uuid);
        	// Only one key field is sent: the plain key when encKey is null or empty, otherwise
        	// the encrypted key.
        	if (StringUtil2.isNullOrEmpty(regData.encKey))
        		data.put("dsRegKey", regData.key);
        	else
        		data.put("dsRegEncKey", regData.encKey);
        	data.put("dsRegLocale", regData.locale);
        	data.put("dsRegModel", regData.model);
        	data.put("dsRegSig", regData.sig);
        	data.put("dsRegCountryCode", regData.countryCode);
        	data.put("dsRegEmail", regData.email);
        	data.put("dsRegPassword", regData.password);
		}
        catch (JSONException e)
		{
        	// A failed put is logged, and the partly filled object is still returned and posted.
        	ConnectionLog.error(logTag, "Exception:", e.getMessage());
		}
        
        return data;
	}
	
	private class RegistrationRequest implements HttpCallback 
	{
		OMHttpClient request = null;
		private final String headerName;
		private final String headerValue;

		public RegistrationRequest(String strUri, Context context)
		{
			headerName  = "X-OM-ACA-Key";
			// The header value comes from an app string resource, so every request carries the
			// same key.
			headerValue = context.getResources().getString(AppResources.StringRes.aca_key_value);

			request = new OMHttpClient(this, strUri);
			
			request.setHeader(headerName, headerValue);
			request.setContentType("application/json");
			// Keeps the body, which holds the password and keys, out of the client's logs.
			request.setLogPostData(false);		
		}

		@Override
		public void httpInterfaceCallback(HttpRequest2 httpReq)
		{
			// ignore since we are doing only synchronous calls
		}

		private synchronized void parseResponse(String responseData)
		{
			DsRegisterResponseParser parser = new DsRegisterResponseParser();
			try
			{
				ConnectionLog.info(logTag, responseData);

				parser.readXML(new ByteArrayInputStream(responseData.getBytes()));

				String responseStatus = parser.getResponseStatus();
				String errMsg = parser.getResponseErrMsg();
				String errCode = parser.getResponseErrCode();
				ConnectionLog.info(logTag, "Response Data: Status=", responseStatus, " Msg=", errMsg, " ,Code=", errCode);
				
				// Success needs a status of "OK" and an error code of "0", compared ignoring case,
				// and a missing or empty value of either counts as failure. For example, Status=ok
				// with Code=0 succeeds, while Status=OK with Code=12 fails.
				boolean isSuccess = !StringUtil2.isNullOrEmpty(errCode) && !StringUtil2.isNullOrEmpty(responseStatus) && (responseStatus.compareToIgnoreCase("OK") == 0) && (errCode.compareToIgnoreCase("0") == 0);
				
				// With no callback set, the result is only logged.
				if (callback != null) 
				{
					callback.onDSRegistrationCallback(isSuccess);
				}
			}
			catch (Exception e)
			{
				ConnectionLog.error(logTag, e.getMessage());
			}
		}

		private void processResponseSafely(String responseData)
		{
			try
			{
				parseResponse(responseData);
			}
			catch (Exception e)
			{
				ConnectionLog.error(logTag, e.getMessage());
			}
		}

		public void processResponse()
		{
			// Any status other than 200 is only logged and the callback is not called, so the
			// caller receives no result.
			if (request.getStatusCode() == 200)
			{
				try
				{
					String responseData = request.getResponseData();
					processResponseSafely(responseData);
				}
				catch (SecurityException se)
				{
					ConnectionLog.error(logTag, String.format("SecurityException %s", se.getMessage()));
				}

				ConnectionLog.info(logTag, "Successfully processed response from Activation server");
			}
			else
				ConnectionLog.info(logTag, "Failed to process response from Activation server");
		}

		public void sendHttpRequest(final String strUri, final int requestType, final String postData, final boolean usePostGzip)
		{
			// The post data carries the password and keys, so it is not logged
			ConnectionLog.verbose(logTag, "Sending DSReg post data");
			request.sendHttpRequest(strUri, requestType, postData, usePostGzip, 20);
			processResponse();
		}

	}
	
    public int registerDSUsingAs(Context appContext, DsRegistrationData regData)
    {
    	// Starts at 1 and drops to -1 only for a missing URL, so an HTTP or parse failure still
    	// returns 1; the real outcome arrives through the callback.
    	int isSuccess = 1;
    	String regURL = ConfigManager.getInstance(appContext).getDSRegistrationUrl();
    
    	if (StringUtil2.isNullOrEmpty(regURL))
		{
    		ConnectionLog.error(logTag, "Invalid DSRegistration URL. registration aborted");
    		isSuccess = -1;
		}
    	else
    	{
    		ConnectionLog.info(logTag, "Registering DS");
    		ConnectionLog.debug(logTag, "Registration data:uuid=", regData.uuid, ",type=", regData.type, "locale=", regData.locale, ",model=",
					regData.model);
    		
    		String postData = getJSONObjectForDSReg(regData).toString();
    		
    		// Built with the app name, while the target URL is passed to sendHttpRequest on the
    		// next line.
    		RegistrationRequest regRequest = new RegistrationRequest(AppConstants.appName, appContext);
    		regRequest.sendHttpRequest(regURL, 1, postData, true);
    	}
    	
    	return isSuccess;
    }
}
