package com.bramevel;

import android.content.Context;

import com.bramevel.hotspotfinder.LSHotspotFinder;
import com.bramevel.location.LSLocationHelper;
import com.bramevel.permission.ILSPermissionRequestCallback;
import com.bramevel.ui.R;
import com.bramevel.util.ILSLogger;
import com.bramevel.util.Log;

/**
 * Entry point of the location services: initialize (from the application's onCreate) starts the
 * logging bridge, the location helper and the hotspot finder, and gives the finder the hotspot
 * server's host and endpoints, read from the settings ls_hotspot_finder_url,
 * ls_nearby_search_endpoint and ls_cluster_search_endpoint, and the Maps web services' base from
 * ls_maps_api_url.
 */
public final class LSCore {

	private static final String TAG = "LS.Core";

	private static LSHotspotFinder mHotspotFinder;
	private static LSLocationHelper mLocationHelper;
	private static String mHotspotFinderUrl;
	private static String mMapsApiUrl;
	private static String mProductName;

	private LSCore() {
	}

	public static synchronized void initialize(String apiKey, String companyId, Context context,
			ILSLogger logger, String productName) {
		Log.createInstance(logger);
		Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		mProductName = productName;
		mHotspotFinderUrl = appContext.getString(R.string.ls_hotspot_finder_url);
		mMapsApiUrl = appContext.getString(R.string.ls_maps_api_url);

		mLocationHelper = new LSLocationHelper(appContext);
		mLocationHelper.initialize(appContext);

		mHotspotFinder = new LSHotspotFinder(appContext, apiKey, companyId, mLocationHelper);
		mHotspotFinder.setUrlData(mHotspotFinderUrl,
				appContext.getString(R.string.ls_nearby_search_endpoint),
				appContext.getString(R.string.ls_cluster_search_endpoint));
		Log.i(TAG, "Location services initialized");
	}

	public static ILSHotspotFinder getHotspotFinder() {
		return mHotspotFinder;
	}

	public static LSLocationHelper getLocationHelper() {
		return mLocationHelper;
	}

	public static void updateCompanyId(String companyId) {
		if (mHotspotFinder != null) {
			mHotspotFinder.setCompanyId(companyId);
		}
	}

	public static void setPermissionRequestCallback(ILSPermissionRequestCallback permissionRequestCallback) {
		if (mHotspotFinder != null) {
			mHotspotFinder.setPermissionRequestCallback(permissionRequestCallback);
		}
	}

	/**
	 * Base URL of the hotspot server, ending in '/'.
	 */
	public static String getHotspotFinderUrl() {
		return mHotspotFinderUrl;
	}

	/**
	 * Base URL of the Maps web services in place of Google's ".../maps/api/", ending in '/'; empty for Google's hosts.
	 */
	public static String getMapsApiUrl() {
		return mMapsApiUrl;
	}

	public static String getProductName() {
		return mProductName;
	}
}
