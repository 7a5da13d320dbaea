/*
 * Serializes registration data into the JSON bodies sent to the push server. toJson maps a
 * RegistrationInfo onto a fixed set of fields, adding prevToken and customerId only when they are
 * non-empty. getJsonAckParam builds a separate body that lists job ids together with the
 * registration token read from user preferences.
 */
package com.fendaTro.OpenMobile.gcm;

import android.content.Context;

import com.sollevel.config.UserPreferences;
import com.sollevel.util.OmLogger;
import com.sollevel.util.StringUtil2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GcmMessageFormatter 
{
    
	/**
	 * Only the package-private constructor sets this field. toJson dereferences it, so an instance
	 * made with the public no-arg constructor suits getJsonAckParam only.
	 */
	private RegistrationInfo registrationInfo;
	
	public GcmMessageFormatter()
	{
	}
    
	GcmMessageFormatter(RegistrationInfo info)
	{
		this.registrationInfo = info;
	}

	String toJson()
    {
		
		JSONObject jsonObject = null;
		
		try 
		{
			jsonObject = new JSONObject();		
			jsonObject.put("userId",registrationInfo.getUserId());
			jsonObject.put("domain",registrationInfo.getDomain());
			jsonObject.put("prefix",registrationInfo.getPrefix());
			jsonObject.put("regToken", registrationInfo.getRegId());
			// A first registration, with no earlier id, sends no prevToken key at all rather than
			// an empty one.
			if (!StringUtil2.isNullOrEmpty(registrationInfo.getOldRegId()))
	        {
				jsonObject.put("prevToken", registrationInfo.getOldRegId());
	        }
			jsonObject.put("bundleClass",registrationInfo.getBundleClass());
			jsonObject.put("targetPlatform",registrationInfo.getPlatform());
			jsonObject.put("prodName", registrationInfo.getProdName());
			jsonObject.put("prodVersion", registrationInfo.getProductVersion());
			jsonObject.put("deviceType", "android device");
			jsonObject.put("deviceModel",registrationInfo.getModel());
			jsonObject.put("manufacturer",registrationInfo.getmanufacturerName());
			jsonObject.put("guid", registrationInfo.getGuid());
			jsonObject.put("osVersion", registrationInfo.getOsVersion());
			jsonObject.put("lang", registrationInfo.getLanguage());
			jsonObject.put("profileId",registrationInfo.getProfileId());
			jsonObject.put("pushApiKey", "PUSH_API_KEY_PLACEHOLDER");
			if(!StringUtil2.isNullOrEmpty(registrationInfo.getCustomerId()))
			{
				jsonObject.put("customerId", registrationInfo.getCustomerId());
			}
		} 
		catch (JSONException e)
		{
			// On a JSONException the fields put so far stay in place, so the returned string is a
			// partial object rather than null.
			OmLogger.error("GcmMessageFormatter", e.getMessage());
		}
		
	   return jsonObject.toString();
    }
    /**
     * jobArray must be non-null: a null array throws NullPointerException in the loop, which the
     * JSONException handler does not catch. For example, {"a","b"} yields "jobs":["a","b"], and an
     * empty array yields "jobs":[].
     */
    public String getJsonAckParam(String[] jobArray,Context context)
    {
  	    
        JSONObject jsonObject =new JSONObject();
        try 
        {   
        	jsonObject.put("pushApiKey", "PUSH_API_KEY_PLACEHOLDER");
			JSONArray jsonArray = new JSONArray();
			for(String job:jobArray)
			{
				jsonArray.put(job);
			}
			jsonObject.put("jobs",jsonArray);
			// The token comes from preferences rather than RegistrationInfo. It reflects whatever
			// GcmRegistrar last stored, which is empty while a registration is pending after
			// register() cleared it.
			jsonObject.put("regToken", UserPreferences.getInstance(context).getRegistrationId());
		} 
        catch (org.json.JSONException e) 
        {
			OmLogger.error("GcmMessageFormatter", e.getMessage());
		}
        return jsonObject.toString();
        
    }
}
