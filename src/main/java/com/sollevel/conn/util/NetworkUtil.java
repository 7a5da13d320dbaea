package com.sollevel.conn.util;

import com.sollevel.activation.AuthMethod;
import com.sollevel.jsonlog.connection.ConnectionLog;
import com.sollevel.util.StringUtil2;

/**
 * This class consist of generic methods that could be invoked by any other classes of net common library.
 * 
 *
 */
public class NetworkUtil
{
    private static String logTag = "OM.NetworkUtil";
    
	/**
	 * Converts a string to an authentication method string. 
	 * @param sAuthMethod string to convert to an authentication method string
	 * @return authentication method as a string
	 */
	public static String convertToAuthMethodStr(String sAuthMethod)
	{
		// Normalizes through AuthMethod. "fh" becomes "FH.1", while null or unknown input becomes
		// "Other".
		return getAuthMethodStr(getAccessType(sAuthMethod));
	}
	
	/**
	 * Gets the access procedure for a given Authentication method
	 * @param authMethod the authentication method for which to get the access procedure
	 * @return the access procedure string if the AuthMethod is valid; otherwise an empty string "" is returned
	 */
	public static String getAccessProcedure(AuthMethod authMethod)
	{
		String sAccessProcedure = "";
		
		// A null authMethod throws NullPointerException. CUSTOM and Other return "". This
		// vocabulary differs from getAuthMethodStr, for example "FH" here versus "FH.1" there.
		switch (authMethod)
		{
			case X8021:
				sAccessProcedure = "8021x";
				break;
				
			case DS:
				sAccessProcedure = "DS";
				break;
				
			case FHIS:
				sAccessProcedure = "FH";
				break;
			case FHIS2:
				sAccessProcedure = "FH.2";
				break;
			case GIS:
				sAccessProcedure = "GI";
				break;
				
			case GC:
				sAccessProcedure = "GC";
				break;
				
			case FLT2:
				sAccessProcedure = "FLT.2";
				break;
			case FLT1:
				sAccessProcedure = "FLT1";
				break;
			case CG:
				sAccessProcedure = "CG";
				break;
			case PRP1:
				sAccessProcedure = "PRP1";
				break; 
			default:
				break;
		}
		
		return sAccessProcedure;
	}

	/**
	 * determine access method based on access procedure
	 * 
	 * @param sAccessProcedure the access procedure to use for the default authentication
	 * @return the AuthMethod corresponding to that String
	 */
	public static AuthMethod getAccessType(String sAccessProcedure)
	{
		AuthMethod authMethod = AuthMethod.Other;
		
		if (sAccessProcedure != null)
		{
			// Case-insensitive prefix checks in which order matters. "FH.2" and "FHIS2" are tested
			// before "FH" because they share its prefix, so "fh.2x" gives FHIS2 and "FHIS" gives
			// FHIS. A string shorter than the prefix never matches.
			if (sAccessProcedure.regionMatches(true, 0, "FH.2", 0, 4)
					|| sAccessProcedure.regionMatches(true, 0, "FHIS2", 0, 5))
			{
				authMethod = AuthMethod.FHIS2;
			}
			else if (sAccessProcedure.regionMatches(true, 0, "FH", 0, 2))
			{
				authMethod = AuthMethod.FHIS;
			}
			else if (sAccessProcedure.regionMatches(true, 0, "GI", 0, 2))
			{
				authMethod = AuthMethod.GIS;
			}
			else if (sAccessProcedure.regionMatches(true, 0, "DS", 0, 2))
			{
				authMethod = AuthMethod.DS;
			}
			else if (sAccessProcedure.regionMatches(true, 0, "GC", 0, 2))
			{
				authMethod = AuthMethod.GC;
			}
			else if (sAccessProcedure.regionMatches(true, 0, "CG", 0, 2))
			{
				authMethod = AuthMethod.CG;
			}
			else if (sAccessProcedure.regionMatches(true, 0, "PRP1", 0, 4)
					|| sAccessProcedure.regionMatches(true, 0, "PRP.1", 0, 5))
			{
				authMethod = AuthMethod.PRP1;
			}
			else if (sAccessProcedure.regionMatches(true, 0, "FLT.1", 0, 5)
					|| sAccessProcedure.regionMatches(true, 0, "FLT1", 0, 4))
			{
				authMethod = AuthMethod.FLT1;
			}
			else if (0 == sAccessProcedure.compareToIgnoreCase("CUSTOM"))
			{
				authMethod = AuthMethod.CUSTOM;
			}
			else if (sAccessProcedure.regionMatches(true, 0, "8021x", 0, 5))
			{	// EAP auth methods are represented in access procedure as 8021x for access procedure
				authMethod = AuthMethod.X8021;
			}
			else if (sAccessProcedure.regionMatches(true, 0, "FLT.2", 0, 5))
			{
				authMethod = AuthMethod.FLT2;
			}
		}

		return authMethod;
	}
	
	

	/**
	 * gets the string to indicate a particular authentication method
	 * @param type the AuthMethod instance for which to get a string
	 * @return a string of format ###.# where ### is the method and # is the sub-type (where applicable)
	 */
	public static String getAuthMethodStr(AuthMethod type)
	{
		String sAuthMethodStr;
		
		// A null type throws NullPointerException. Anything unmatched becomes "Other".
		switch (type)
		{
			case X8021:
				sAuthMethodStr = "8021x";
				break;
				
			case DS:
				sAuthMethodStr = "DS.1";
				break;
				
			case FHIS:
				sAuthMethodStr = "FH.1";
				break;
				
			case FHIS2:
				sAuthMethodStr = "FH.2";
				break;
			
			case CUSTOM:
				sAuthMethodStr = "Custom";
				break;
				
			case GIS:
				sAuthMethodStr = "GI";
				break;
				
			case GC:
				sAuthMethodStr = "GC.1";
				break;
				
			case FLT1:
				sAuthMethodStr = "FLT.1";
				break;
				
			case FLT2:
				sAuthMethodStr = "FLT.2";
				break;
				
			case CG:
				sAuthMethodStr = "CG.1";
				break;
			case PRP1:
				sAuthMethodStr = "PRP.1";
				break;
					
			default:
				sAuthMethodStr = "Other";
				break;
		}
		
		return sAuthMethodStr;
	}
	
	/**
	 * Check if the network type is a mobile type or not
	 * 
	 * @param networkType a String that contains the network type
	 * 
	 * @return true if it's a mobile type and false otherwise
	 */
	public static boolean isMobileType(String networkType)
	{
		if (StringUtil2.isNullOrEmpty(networkType))
		{
			ConnectionLog.e(logTag, "networkType is empty");
			return false;
		}
		// Exact, case-sensitive match: "Mobile" returns false.
		return networkType.equals("mobile") || networkType.equals("wimax");
	}
	
	/**
	 * Check if the network type is a wifi type or not
	 * 
	 * @param networkType a String that contains the network type
	 * 
	 * @return true if it's a wifi type and false otherwise
	 */
	public static boolean isWiFiType(String networkType)
	{
		if (StringUtil2.isNullOrEmpty(networkType))
		{
			ConnectionLog.e(logTag, "networkType is empty");
			return false;
		}
		// Only the exact lowercase "wifi" matches.
		return networkType.equals("wifi");
	}
}
