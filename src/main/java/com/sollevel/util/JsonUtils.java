/*
 * Puts a key into a JSONObject, storing JSONObject.NULL for null values and for strings
 * StringUtil2.isNullOrEmpty reports as empty, and returns the same object so calls can be chained;
 * a JSONException is only logged.
 */
package com.sollevel.util;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils
{	
	private static String TAG = "SMC.JsonUtils";
	
	public static JSONObject setValue(JSONObject jsonObj, String key, Object obj)
	{
		try
		{
			if( obj!=null)
			{
				if( obj instanceof String)
				{
					if( !StringUtil2.isNullOrEmpty((String)obj))
					{
						jsonObj.put(key, obj);
					}
					else
					{
						jsonObj.put(key, JSONObject.NULL);
					}
				}
				else
				{
					jsonObj.put(key, obj);
				}
			}
			else 
			{
				jsonObj.put(key, JSONObject.NULL);
			}
		}
		catch (JSONException e)
		{
			OmLogger.e(TAG, e.getMessage());
		}	
		return jsonObj;
	}
}
