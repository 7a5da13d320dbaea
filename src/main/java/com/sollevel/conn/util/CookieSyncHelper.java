package com.sollevel.conn.util;

import android.content.Context;
import android.webkit.CookieSyncManager;

/**
 * 
 * This class is used for helping Android cookie sync
 * with WebView using CookieSyncManager
 *
 */
public class CookieSyncHelper
{
	private static CookieSyncManager cookieSyncManager = null;
	
	/**
	 * Method to get or create CookieSyncManager
	 * 
	 * @param context
	 * @return class object if it already exists otherwise create
	 * a new object with input context
	 */
	private static CookieSyncManager getCookieSyncManager(Context context)
	{
		// Created once with the first context passed. Later calls reuse it and ignore their
		// context.
		if(null == cookieSyncManager)
		{
			cookieSyncManager = CookieSyncManager.createInstance(context);
		}
		
		return cookieSyncManager;
	}
	
	/**
	 * Start sync for cookies
	 * 
	 * @param context
	 */
	public static void startCookieSync(Context context)
	{
		getCookieSyncManager(context).startSync();
	}
}
