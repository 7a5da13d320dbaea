/*
 * Finds where a response redirects and picks actions by regex. The redirect target comes from the
 * Location header, falling back to the first meta refresh tag in the body. That tag is found by
 * scanning every meta tag from extractMetaTags and taking the first URL getUrl can pull out.
 * Separately, a body or URL is matched against a configuration's regexes to choose an action
 * identifier.
 */
package com.sollevel.auth.fhis.util;

import com.sollevel.auth.fhis.db.FhisData;
import com.sollevel.http2.HttpResponse2;
import com.sollevel.jsonlog.connection.ConnectionLog;
import com.sollevel.util.StringUtil2;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class FHISUtil { 

	/**
	 * This is an inner, non-static class, so creating one needs an enclosing FHISUtil instance.
	 */
	public class RegexActionMatch{
		private String regex;

		private String actionId;

		public RegexActionMatch(String regex, String actionId) {
			this.regex = regex;
			this.actionId = actionId;
		}

		public String getActionId() {
			return actionId;
		} 

		public String getRegex() {
			return regex;
		}
	}

	ArrayList<String> extractMetaTags(String doc){ 
		ArrayList<String> metaTagList = new ArrayList<String>();
		int i, j; 
		// The search runs on a lowercased copy so "<META" is found too, while substrings are cut
		// from the original so the tag keeps its case.
		String temp = doc.toLowerCase();	 
		// The i++ after each hit resumes the search one character past the tag start; a tag with
		// no closing ">" is skipped.
		for (i = 0; (i = temp.indexOf("<meta", i)) != -1; i++){
			j = temp.indexOf(">", i);
			if (j != -1){
				j++;
				String element = doc.substring(i, j);	
				ConnectionLog.i("OM.FHISUtil", new Object[]{"element: " + element});
				metaTagList.add(element);	 
			} 
		}
		return metaTagList; 
	}

	public boolean foundRegexMatch(String text, String regex) { 
		// The pattern is compiled on every call, and find() accepts a match anywhere in the text
		// rather than requiring the whole string to match.
		Pattern p = Pattern.compile(regex); 
		Matcher m = p.matcher(text);
		return m.find();
	}

	public String getHeaderORMetaRefreshURL(HttpResponse2 response){
		String url = getLocationRedirectURL(response);
		if (StringUtil2.isNullOrEmpty(url)) {
			ConnectionLog.logDiagInfoEx("OM.FHISUtil", "Location redirect url not found, checking for metarefresh Url");
			url = getMetarefreshURL(response.getResponseBody());
		}
		if (StringUtil2.isNullOrEmpty(url)){
			ConnectionLog.logDiagInfoEx("OM.FHISUtil", "Metarefresh Url not found");
		}
		return url;
	}

	public String getLocationRedirectURL(HttpResponse2 response){

		String location = null;
		String keyValue = "location";
		Map<String, List<String>> headers = response.getHeaderFields();
		Set<String> keys = headers.keySet();
		// Header names are matched case-insensitively; if none matches, the lookup falls back to
		// the literal "location" key.
		for( String k: keys ){
			if (k.compareToIgnoreCase(keyValue) == 0) {
				keyValue = k;
				break;
			}
		}
		List<String> myList = headers.get(keyValue);
		if ((myList != null) && (myList.size() != 0)){
			for (String key : myList) {
				ConnectionLog.logDiagInfoEx("OM.FHISUtil", "redirect URL: ", key);
			}
			// Only the first value is used when the header repeats.
			location = myList.get(0);
			if (location != null)
				ConnectionLog.logDiagInfoEx("OM.FHISUtil", "found location redirect URL: ", location);
		}
		return location;	
	}

	public String getMetaRefreshUrl(String doc){
		if (doc != null) {
			ArrayList<String> metaTagList = extractMetaTags(doc);
			Iterator<String> i = metaTagList.iterator(); 
			while (i.hasNext()){
				String url = getUrl(i.next());
				if (url != null){
					return url;					
				}
			}
		} 
		return null;
	}

	public String getMetarefreshURL(String webpage){

		String metaRefreshUrl;

		metaRefreshUrl = null;
		metaRefreshUrl =  getMetaRefreshUrl(webpage);
		if (metaRefreshUrl != null)
			ConnectionLog.logDiagInfoEx("OM.FHISUtil", "found metarefresh URL: ", metaRefreshUrl);

		return metaRefreshUrl;
	}

	public RegexActionMatch getRegexActionMatch(FhisData fhisData,String responseBodyOrUrl){
		RegexActionMatch regexActionMatch = null;

		if (fhisData != null) {
			Set<String> regexSet = fhisData.getRegexList();

			if (regexSet != null) {
				// The first non-empty regex that matches wins, so with several matching patterns
				// the result depends on the set's iteration order; the method returns null when
				// nothing matches.
				for(String regex : regexSet){
					if(!regex.isEmpty() && foundRegexMatch(responseBodyOrUrl, regex)) { 
						String actionId  = fhisData.getActionId(regex);
						regexActionMatch = new RegexActionMatch(regex, actionId);
						return regexActionMatch;
					}	
				}	
			}	
		}
		return regexActionMatch;	
	}

	public String getUrl(String doc){ 
		int i, k; 
		String temp = doc.toLowerCase();
		// The three words may appear anywhere in the tag, in any order.
		if (temp.contains("http-equiv") && temp.contains("refresh") && temp.contains("content")){
			i =  temp.indexOf("url=");
			if (i != -1){ 
				k = temp.indexOf("\"", i);
				if (k == -1) 
					k = temp.indexOf(">", i);
				if (k != -1){
					// This skips the four characters of "url="; for content="0; url=/next" the
					// closing quote ends the value and "/next" is returned.
					String element = doc.substring(i+4, k);	
					ConnectionLog.i("OM.FHISUtil", new Object[]{"found meta refresh url:" + element});
					return element; 
				}
			} 
		}
		return null;
	}
}
