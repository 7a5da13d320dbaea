package com.sollevel.aca;

import android.content.Context;

import com.cytaren.aca.AcaDynamicPasswordJni;
import com.cytaren.aca.AcaDynamicPasswordJni.ClientPlatform;
import com.sollevel.R;
import com.sollevel.config.ApplicationPrefs;
import com.sollevel.config.ConfigManager;
import com.sollevel.config.UserPreferences;
import com.sollevel.http.HttpCallback;
import com.sollevel.http.HttpRequest2;
import com.sollevel.http.OMHttpClient;
import com.sollevel.util.AppConstants;
import com.sollevel.util.CredentialUtils;
import com.sollevel.util.NaiBuilder;
import com.sollevel.util.OmLogger;
import com.sollevel.util.StringUtil2;

import org.json.JSONException;
import org.json.JSONObject;

/*Implements Aca Credential Check.
* Steps:
* 1) Generate a dynamic password.
* 2) Build a NAI string from user credentials and dynamic password
* 3) Make Http call to the credentials check url
*/

public class AcaCredentialCheck implements HttpCallback
{
	/**
	 * One client is reused for every check. Its status code and response data describe the last
	 * request sent.
	 */
	private OMHttpClient httpRequest = null;
	private Context context ;
	private final String clientKey;

	private static AcaCredentialCheck instance = null;

	
	public static AcaCredentialCheck getInstance(Context context)
	{
		if(instance==null)
			instance = new AcaCredentialCheck(context);
		return instance;
	}
	
	/**
	 * AcaCredentialCheck is a singleton.
	 */
	private AcaCredentialCheck(Context context)
	{
		this.context = context;
		httpRequest = new OMHttpClient(this, AppConstants.appName);	
		// Read once and sent as the X-OM-ACA-Key header on every check.
		clientKey = context.getResources().getString(R.string.aca_key_value);

	}
	
	/**
	 * Returns the credential authentication status 
	 * @return String
	 */
	private String getCredentialStatus() 
	{
		// Uses the same monitor as performAcaCredentialCheck, so a status read never interleaves
		// with another request on the shared client.
		synchronized(this)
		{
			String credentialStatus = "";
			int statusCode = httpRequest.getStatusCode();
			// Any code other than 200 yields an empty status, which the caller ignores.
			switch (statusCode)
			{
				case 200:
					OmLogger.info("SMC.AcaCredentialCheck", new Object[] {"processing authentication resposne stream" });
					credentialStatus = extractStatus(httpRequest.getResponseData());
					break;
					
				default:
					OmLogger.error("SMC.AcaCredentialCheck", "http error code " + statusCode);
					break;
			}
			return credentialStatus;
		}
	}
	
	/**
	 * parses the json body
	 * @param jsonString the response stream
	 * @return String credential status
	 */
	private String extractStatus(String jsonString)
    {
	    String status = ""; 
	    
	    if(jsonString != null)
	    {
		    try 
		    {
		        JSONObject json = new JSONObject(jsonString);
			    // getString throws JSONException when status is missing, so a 200 reply without it
			    // also yields an empty status.
			    status = json.getString("status");
		    }
		    catch (JSONException e)
		    {
	            OmLogger.error("SMC.AcaCredentialCheck", e.getMessage());
		    }
	    }
	    else
	    	OmLogger.error("SMC.AcaCredentialCheck", "Response is empty");

	    return status; 
    }
	
	/**
	 * Builds a NAI string for the credentials check
	 * @param sidPrefix 
	 * @param clientID 
	 * @return the NAI string
	 */
	private String buildNaiString(String sidPrefix, String clientID)
	{ 
		UserPreferences pref = UserPreferences.getInstance(context);
		String sid = "";
		// Example: prefix 1M with clientID 42 gives sid 1N42999. Any other or empty prefix gives
		// 0X42999.
		if(!StringUtil2.isNullOrEmpty(sidPrefix) && sidPrefix.equals("1M"))
			sid = "1N" + clientID + "999";
		else
			sid = "0X" + clientID + "999";
			
		NaiBuilder nai = new NaiBuilder();
		nai.setAuthFormat(CredentialUtils.getAuthFormat(context));
	    nai.setDomain(pref.getDomain());
	    nai.setUserName(pref.getUserName());
	    nai.setUniqueSID(sid);
	    nai.setDynPasswordAuthEnabled(true);
	    nai.setNetworkUSIDEnabled(true);
	    nai.setCustomerPrefix(CredentialUtils.getPrefix(context));
	    
	    return nai.naiString(ConfigManager.getInstance(context));		
	}
	
	/**
	 * Builds a json object which is the content body of the http request
	 * @param targetclass
	 * @param targetplatform
	 * @param productname
	 * @param productversion
	 * @param naistring
	 * @param dynamicPassword
	 * @return the json object
	 */
	private String buildJsonBody(String targetclass, String targetplatform, String productname, String productversion, String naistring, String dynamicPassword)
	{
		JSONObject jsonObject = new JSONObject();
		try 
		{
			// These key names are the field names in the request body the server receives.
			jsonObject.put("username",naistring);
			jsonObject.put("password",dynamicPassword);
			jsonObject.put("targetclass",targetclass);
			jsonObject.put("targetplatform",targetplatform);
			jsonObject.put("prodname",productname);
			jsonObject.put("prodversion",productversion);
		}
		catch(JSONException e)
		{
	        OmLogger.error("SMC.AcaCredentialCheck", e.getMessage());
		}
		
		// If a put fails, the fields added before it are still sent.
		return jsonObject.toString();
	}
	
	/**
	 * Unused; the response is read after the request returns.
	 * @param request Http request used to send the credentials
	 */
	@Override
	public void httpInterfaceCallback(HttpRequest2 request)
	{	
	}
	
	/**
	 * 1) Builds a NAI string from user credentials
	 * 2) Retrieves the Aca password from generated secret
	 * 3) Makes Http call
	 */
	public synchronized String performAcaCredentialCheck()
	{
		ApplicationPrefs prefs = ApplicationPrefs.getInstance(context);
		// A request is sent only when the app is activated, credentials are auto-assigned and ACA
		// credentials exist.
		boolean isActivated = (prefs.getAppActivatedState() == 2);
		boolean isAutoAssigned = UserPreferences.getInstance(context).isAutoAssignedCredentials();
		boolean isAcaEmpty = AcaUtil.areACACredEmpty(context);
		
		if(isActivated && isAutoAssigned && !isAcaEmpty)
		{ 
			OmLogger.info("SMC.AcaCredentialCheck", new Object[] {"Performing Aca credential Check" });
			
			String dynamicPassword = "";
			UserPreferences preferences = UserPreferences.getInstance(context);
		    String cloakKey = preferences.getAcaSecret();
		    String dpwdIKey = preferences.getAcaUserAuthToken();
			int targetPlatform = ClientPlatform.eANDROID.getValue();
			// Passed to the password generator. It matches the 999 suffix that buildNaiString
			// appends to the sid.
			String sid = "999";
			String clientID = ApplicationPrefs.getInstance(context).getClientID();
			String sessionIdPrefix = UserPreferences.getInstance(context).getSessionIdentifierPrefix();
			
			// This choice of password generator and the sid prefix in buildNaiString both test for
			// 1M, so change them together.
			if(!StringUtil2.isNullOrEmpty(sessionIdPrefix) && sessionIdPrefix.equals("1M")) {
				dynamicPassword = (new AcaDynamicPasswordJni()).getOTPPassword(dpwdIKey, cloakKey, targetPlatform, sid, clientID);
			}
			else {
				//Generating dynamic password needed for auth
				dynamicPassword = (new AcaDynamicPasswordJni()).getDynamicPassword(dpwdIKey, cloakKey, targetPlatform, sid, clientID);
			}
			
			//Building nai string needed for auth
			String nai = buildNaiString(sessionIdPrefix, clientID);
			
			//Credentials check url
		    String jasperUrl = ConfigManager.getInstance(context).getCredentialsCheckURL();
		    String jsonBody = buildJsonBody(context.getString(R.string.target_class), "Android", 
		    		context.getString(R.string.entity_name), context.getString(R.string.ipass_internal_version_number), nai, dynamicPassword);
		    
		    httpRequest.setContentType("application/json");
		    // Content type and key header are set on the shared client before every send.
		    httpRequest.setHeader("X-OM-ACA-Key", clientKey);
		    
		    //Making a synchronous call
		    httpRequest.sendHttpRequest(jasperUrl, 1, jsonBody, true, 20);
		}
		else
		{
			OmLogger.info("SMC.AcaCredentialCheck", new Object[] {String.format("Skipping Aca Credential check as Activation State=%s Auto Assigned=%s Credential Empty=%s",isActivated,isAutoAssigned,isAcaEmpty) });
			return "";
		}

		// Read after the synchronous send returns, because httpInterfaceCallback does nothing.
		return getCredentialStatus() ; 
	}
	
}
