package com.fendatro.advertising;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.HandlerThread;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;

/** A client for fetching the Google Play advertising ID.
 * <br>The fetched ID and the time of the last fetch are kept in the default shared preferences.
 * <br>A return of <code>null</code> indicates that no new advertising ID was returned by the client
 * call.
 */
public class AdvertisingIdClient extends HandlerThread {

	private static String TAG = "IpassAdvertisingIdClient";

	private final SharedPreferences preferences;
	private static Context appContext;
	/**
	 * Created once by getInstance. The constructor starts the HandlerThread.
	 */
	private static AdvertisingIdClient instance;
    private String cachedId = null;

	/** the constructor, called only once, with the instance providing the public interface */
	private AdvertisingIdClient(Context context) {
    	super(TAG);
    	// Started exactly once, because the constructor runs only when no instance exists.
    	this.start();

        appContext = context;

    	// create a preferences instance
		preferences = PreferenceManager.getDefaultSharedPreferences(appContext);

    	// set aid cache from preferences, defaulting to null if not
		cachedId = preferences.getString("aid", null);

    }

	/** check whether the last API access is older than the given expiration */
    private boolean isAccessExpired(long expiration)
    {
    	// A stored access time of 0 (never fetched) counts as not expired. For example, last
    	// access 1,000,000 ms with an expiration of 60,000 ms expires at 1,060,000 ms.
    	boolean result = false;
    	// perform time is expired check required?
    	long apiAccessLimit = preferences.getLong("api_access_time_ms", 0);
    	if (apiAccessLimit != 0) {
        	// yes, perform check
    		long lastTime = System.currentTimeMillis();
    		result = lastTime >= apiAccessLimit + expiration;
    	}

    	return result;
    }

    /** compare database Id with incoming one
	 * @param id - incoming ID string
     * @return boolean - true if target Id is same as the DB Id */
    private boolean isCachedId(String id) {
		// Called only with a non-null id. A compareTo result of 0 means the strings are equal.
		return cachedId != null && (cachedId.compareTo(id) == 0);
    }

    /** instantiate the singleton instance
	 * @param provider - application or activity instance
	 * */
    public static AdvertisingIdClient getInstance(ContextProvider provider) {
    	// The context is taken only on the first call, and later providers are ignored. A provider
    	// that gives no Context leaves the static appContext as it is.
    	if (instance == null) {
    		// take the context from the provider
    		if (provider != null && provider.getContext() instanceof Context)
    			appContext = ((Context)provider.getContext()).getApplicationContext();
    		// instantiate the singleton client
    		instance = new AdvertisingIdClient(appContext);
    	}

    	return instance;
    }

    /** retrieve Google Play advertising ID
     * @see AdvertisingIdClient
     * @return instance of Info class or null if no advertising ID was fetched
     */
	public AdvertisingIdInfo getAdvertisingIdInfo(long expiration) {
    	AdvertisingIdInfo   result = null;

		com.google.android.gms.ads.identifier.AdvertisingIdClient.Info aInfo = null;

		try {

			// Each of the three failures below is logged and leaves aInfo null, which yields a
			// null result.
			aInfo = com.google.android.gms.ads.identifier.AdvertisingIdClient.getAdvertisingIdInfo(appContext);

		} catch (IOException e) {

			Log.e(TAG, "IOException:" + e.getMessage());

		} catch (GooglePlayServicesRepairableException e) {

			Log.e(TAG, "GooglePlayServicesRepairableException:" + e.getMessage());

		} catch (GooglePlayServicesNotAvailableException e) {

			Log.e(TAG, "GooglePlayServicesNotAvailableException:" + e.getMessage());

		}
		
		boolean limitTrack = false;
		String advertisingId = null;
		if (aInfo != null) {
    		advertisingId = aInfo.getId();
    		limitTrack = aInfo.isLimitAdTrackingEnabled();
		}
		
		// Non-null only when the id differs from the cached one or the expiration has passed. The
		// same id within the expiration returns null.
		if (advertisingId != null && (!this.isCachedId(advertisingId) || this.isAccessExpired(expiration))) {
			// if successful, update perform time
			SharedPreferences.Editor editor = preferences.edit();
			long newAccessLimit = System.currentTimeMillis();
			// Stores the time of this fetch, which isAccessExpired measures from.
			editor.putLong("api_access_time_ms", newAccessLimit).commit();
			// store the fetched Id in the preferences and the cache
			editor.putString("aid", advertisingId).commit();
			// Keeps the in-memory cache consistent with the "aid" preference.
			this.cachedId = advertisingId; 
			
			// create the Info result
			result = new AdvertisingIdInfo(advertisingId, limitTrack);
    	}

    	return result;
    }

    /** Advertising ID information structure
     * <br>Encapsulates the Android ID and the 'limit ad tracking' flag.
     * @see AdvertisingIdClient
     */
    public static class AdvertisingIdInfo {

    	private String id;
    	private boolean limitAdTracking;

    	/** <code>AdvertisingIdInfo</code> constructor
    	 * @param _id the Android advertising id
    	 * @param _limitAdTracking the Android "limit ad tracking" setting
    	 */
    	AdvertisingIdInfo(String _id, boolean _limitAdTracking) {
    		id               = _id;
    		limitAdTracking = _limitAdTracking;
    	}
    	/** get the Android advertising id */
    	public String getId() { return id; }
    	/** get the Android "limit ad tracking" setting */
    	public boolean isLimitAdTrackingEnabled() { return limitAdTracking; }
    }


}
