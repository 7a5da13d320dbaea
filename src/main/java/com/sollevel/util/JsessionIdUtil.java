/*
 * Keeps a cookie-style string and pulls out the id after its JSESSIONID= part.
 */
package com.sollevel.util;

public class JsessionIdUtil
{
	private static String	jsessionId	= "";

	/**
	 * Splits on ';' and returns the rest of the first piece containing jsessionid= in any case, so
	 * "Path=/; JSESSIONID=ab12" gives "ab12"; no match or an exception gives an empty string.
	 */
	private static String extractJsessionId(String jsessionId) {
		try
		{
			String[] values = jsessionId.split(";");			
			for (String value : values) {
				//value will be something like: JSESSIONID=<id>
				if( value.toLowerCase().contains("jsessionid=")) {									
					return value.substring(value.toLowerCase().indexOf("jsessionid=")+"jsessionid=".length(), value.length());										
				}
			}
		}
		catch( Exception e)
		{
			OmLogger.e("OM.JsessionIdUtil", e.getMessage());
		}		
		return "";
	}

	public static String getJsessionId() {
		if (jsessionId != "") {
			jsessionId = extractJsessionId(JsessionIdUtil.jsessionId);
		}
		return jsessionId;
	}
}
