package com.sollevel.http;

import com.sollevel.util.OmLogger;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Helper class used to separate/extract query parameters (if any) from a url and then encode the 
 * query parameters.  After encoding, the query parameters are then put back together with the 
 * original url and returned.
 *
 */
public class IPassURLEncoder
{
	private final String TAG = "IPassURLEncoder";
	
	/**
	 * A null value means the name had no '=' and is written out bare.
	 */
	private class QueryParam
	{
		String name;
		String value;
	}
	
	/**
	 * This method takes in an original query, splits it apart into its parameter name value pairs,
	 * and encodes each of the parameter name and parameter value.  This method also handles duplicate 
	 * query parameter names.
	 * @param origQuery
	 * @return String representing the encoded query.
	 */
	private String encodeQuery(String origQuery)
	{
		StringBuilder encodedQuery = new StringBuilder();
		String encodedNameParam = null;
		String encodedValueParam = null;
		//decode current query param
		String[] queryParams = origQuery.split("&");
		// queryMapCount is both the next map key and the number of entries, so keys run 0..n-1 in
		// order.
		int queryMapCount = 0;
		Map<Integer, QueryParam> queryMap = new LinkedHashMap<Integer, QueryParam>();
		for(int queryParamCount = 0; queryParamCount < queryParams.length; queryParamCount++)
		{
			// we found a query without a parameter value, append it to the previous query's param value
			if (queryParams[queryParamCount].indexOf("=") == -1) 
			{
				// A piece without '=' is joined back onto the previous value with '&'. For
				// example, "a=1&b&c=2" gives a -> "1&b" and c -> "2", and that '&' is later
				// encoded as %26.
				if(queryMapCount > 0 && queryMap.get(queryMapCount-1).value != null) 
				{
					QueryParam queryParam = queryMap.get(queryMapCount-1);
					queryParam.value += "&" + queryParams[queryParamCount];
					queryMap.put(queryMapCount-1, queryParam);
				}
				else
				{
					QueryParam queryParam = new QueryParam ();
					queryParam.name = queryParams[queryParamCount];
					queryParam.value = null;
					queryMap.put(queryMapCount++, queryParam);
				}
			}
			else
			{
				// split at the first '=' only, so "a=" yields an empty value that is written as
				// "a=".
				String[] splitParam = queryParams[queryParamCount].split("=", 2);
				String splitValue = "";
				if(splitParam.length > 1) {
					splitValue = splitParam[1];
				}
				QueryParam queryParam = new QueryParam ();
				queryParam.name = splitParam[0];
				queryParam.value = splitValue;
				queryMap.put(queryMapCount++, queryParam);
			}
		}		
		// Keys are positions, so duplicate names stay separate and the original parameter order is
		// kept.
		for (Map.Entry<Integer, QueryParam> entry : queryMap.entrySet()) 
		{
			try
			{
				encodedNameParam = encodeValue(entry.getValue().name);
				if (entry.getValue().value != null)
				{
					encodedValueParam = encodeValue(entry.getValue().value);
				}
				else
				{
					encodedValueParam = null;
				}
				if(encodedQuery.length() == 0)
				{
					encodedQuery.append(encodedNameParam);
				}
				else
				{
					encodedQuery.append("&"+encodedNameParam);
				}
				if(encodedValueParam != null)
				{
					encodedQuery.append("="+encodedValueParam);
				}
			}
			catch(Exception ex)
			{
				OmLogger.e(TAG, ex.getMessage().toString());
			}
		}
		return encodedQuery.toString();
	}
	
	/**
	 * Decodes the value first in case it was already encoded, then URL-encodes it as UTF-8.
	 * This method is used when encoding a single query parameter name or value, or the fragment
	 * of the url.
	 */
	private String encodeValue(String paramValue)
	{
		String decodedParamValue = null;
		// Decoding first avoids double-encoding: "a%20b" becomes "a b", then "a+b", not "a%2520b".
		// Decoding also turns a literal '+' into a space. Malformed escapes such as "%zz" make
		// decode throw, and the raw text is used instead.
		try
		{
			//try to decode first if possible in case value was already encoded
			decodedParamValue = URLDecoder.decode(paramValue, "UTF-8");
		}
		catch(Exception ex)
		{
			//paramValue is not encoded - use it as is.
			decodedParamValue = paramValue;
		}
		try
		{
			// URLEncoder uses form encoding, so spaces come out as '+'.
			decodedParamValue = URLEncoder.encode(decodedParamValue, "UTF-8");
		}
		catch(UnsupportedEncodingException ex) 
		{
			OmLogger.e(TAG, ex.getMessage().toString());
		}
		return decodedParamValue;
	}
	
	/**
	 * This method is the entry point.  It accepts an un-encoded url, and splits it into a base url, 
	 * a query (if it exists), and a fragment (if it exists).  It uses various helper methods to then 
	 * encode the url and put the split url back together to return an encoded url.
	 * @param String url (un-encoded)
	 * @return String encodedUrl
	 */
	public String encodeUrl(String url)
	{
		StringBuilder encodedUrl = new StringBuilder();
		String baseUrl = null;
		String query = null;
		String subString1Fragment = null;
		String encodedUrlString = "";
		try
		{
			// Index 0 counts as absent, so a URL that starts with '?' or '#' is copied unchanged
			// as the base.
			int queryStartPosition = url.indexOf("?");
			int fragmentStartPosition = url.lastIndexOf("#");
			if((fragmentStartPosition > 0) && (queryStartPosition > fragmentStartPosition))
			{
				queryStartPosition = -1;
			}
			if((queryStartPosition > 0) && (fragmentStartPosition > 0))
			{
				baseUrl = url.substring(0, queryStartPosition);
				// Example: "h?a=1#f" gives base "h", query "a=1" and fragment "f".
				query = url.substring(queryStartPosition+1, fragmentStartPosition);
				subString1Fragment = url.substring(fragmentStartPosition+1);
			}
			else if(queryStartPosition > 0) //No fragment - only a query 
			{
				baseUrl = url.substring(0, queryStartPosition);
				query = url.substring(queryStartPosition+1);
			}
			else if(fragmentStartPosition > 0) 
			{
			// No query - only a fragment
				baseUrl = url.substring(0, fragmentStartPosition);
				query = null;
				subString1Fragment = url.substring(fragmentStartPosition+1);
			}
			else //No query and no fragment to encode - just use baseUrl
			{
				baseUrl = url;
				query = null;
			}		
			//append the baseUrl to the StringBuilder object
			encodedUrl.append(baseUrl);
			//append encoded query (if any)
			if(query != null) {
				String encodedQuery = encodeQuery(query);
				if(encodedQuery != null)
				{
					// Turns URLEncoder's space marks into %20. Plus signs that survive decoding
					// are already %2B and stay untouched.
					encodedQuery = encodedQuery.replaceAll("\\+", "%20");
				}
				encodedUrl.append("?" + encodedQuery);
			}	
			//append encoded fragment (if any)
			if(subString1Fragment != null) {
				subString1Fragment = this.encodeValue(subString1Fragment);
				encodedUrl.append("#" + subString1Fragment);
			}		
			encodedUrlString = encodedUrl.toString();
			// By this point only the base URL can hold raw spaces; spaces in the fragment remain
			// '+'.
			encodedUrlString = encodedUrlString.replaceAll(" ", "%20");
			return encodedUrlString;
		}
		catch(Exception ex) {
			OmLogger.e(TAG, ex.getMessage().toString());
		}
		// Reached only after an exception, in which case the result is the empty string.
		return encodedUrlString;
	}	
}
