/*
 * Keeps one process-wide cache of WifiNetworkList results keyed by SSID and encryption, filled
 * from the WifiNetworkHelper database on a miss or with a single unknown-source record when the
 * database has none. getNetworkRecord refreshes each hit's access time, sets the exclusive flag
 * from ApplicationPrefs on every call and then purges lists left unread for over two hours.
 * Directory icons for three groups of country codes are each loaded once from the directory with
 * the most records and reused until clearCache resets the group. getInstance stores the latest
 * Context in a static field that these lookups use, and initialize subscribes a listener that
 * records the latest location.
 */
package com.sollevel.config;

import android.content.Context;

import com.sollevel.bus.EventCenter;
import com.sollevel.conn.wlan.WifiNetwork;
import com.sollevel.history.WifiNetworkHelper;
import com.sollevel.events.OMLocationEvent;
import com.sollevel.subscriber.EventSubscriber;
import com.sollevel.util.OmLogger;
import com.sollevel.util.StringUtil2;

import java.util.Iterator;
import java.util.Set;

public class NetworkListStore
{
	private static String LOG_TAG = "OM.IPASSNwListStore";
	private static NetworkListStore instance;

	private NetworkRecordMap networkRecords = new NetworkRecordMap();

	/**
	 * Start of the current purge window; purgeStaleRecords scans the cache at most once per two
	 * hours.
	 */
	private long lastPurgeTime = System.currentTimeMillis();
	/**
	 * Replaced by the context passed to each getInstance call.
	 */
	private static Context appContext;
	private String latitude;
	private String longitude;
	// subscriber that keeps the latest reported location
	private class LocationListener2 extends EventSubscriber<OMLocationEvent> {
		@Override
		public void onEvent(final OMLocationEvent event) {
			// Events that arrive as null leave the last known position unchanged.
			if(event != null)
					{
						latitude = event.getLat();
						longitude = event.getLong();
				}
		}
	}


	private String gcIcon; // goodchoice directory's icon
	private String securityIcon; // direcroty's icon
	private String fhIcon;
    private LocationListener2 locationListener= new LocationListener2();

	/**
	 * Once set, the cached icon is returned for any country code in the group, even if it loaded
	 * as "".
	 */
	private boolean securityIconLoaded = false;
	private boolean fhIconLoaded = false;
	private boolean gcIconLoaded = false;
	
    private NetworkListStore() {
    }

    private String securityDirIcon(String countryCode) {
        if (securityIconLoaded == false) {
            securityIconLoaded = true;
            securityIcon = loadDirIcon(countryCode);
        }
        return securityIcon;
    }

	// remove records after 2 hours to bound memory usage
	private void purgeStaleRecords() {
		long now = System.currentTimeMillis();
		// 2*3600000 ms is 7,200,000 ms, two hours; a list read within that span survives the scan.
		if ((now - lastPurgeTime) > 2*3600000) {
			lastPurgeTime = now;
			Iterator<WifiNetworkList> iter = networkRecords.values().iterator();
			WifiNetworkList wlist;
			int count = 0;
			while (iter.hasNext()) {
				wlist = iter.next();
				if ((now - wlist.getLastAccessTime()) > 2*3600000) {
					iter.remove();
					++count;
				}
			}
			OmLogger.info(LOG_TAG, String.format("garbageCollect purged %d record, %d remaining in cache", count, networkRecords.size()));
		}
	}

	private boolean sameCountryPrefix(String seln, String prefix) {
		if (StringUtil2.isNullOrEmpty(seln) || StringUtil2.isNullOrEmpty(prefix)) {
			return false;
		}
		// Compares only the first two characters ignoring case, e.g. "fhx" matches "FH"; a code
		// shorter than two characters never matches.
		return (seln.regionMatches(true, 0, prefix, 0, 2));
	}

	private String fhDirIcon(String countryCode) {
		if (fhIconLoaded == false) {
			fhIconLoaded = true;
			fhIcon = loadDirIcon(countryCode);
		}
		return fhIcon;
	}

	// find the key for the record cache
	private String cacheKey(String ssid, String encryption) {
		// Joins with a colon, e.g. ssid "Office" and encryption "X" give "Office:X"; a null ssid
		// gives "null:X".
		return (ssid + ":" + encryption);
	}

    private String gcDirIcon(String countryCode) {
        if (gcIconLoaded == false) {
            gcIconLoaded = true;
            gcIcon = loadDirIcon(countryCode);
        }
        return gcIcon;
    }

    /**
     * Returns "" while filtering is suspended or when no directory id or directory record is
     * found.
     */
    private String loadDirIcon(String countryCode)
    {
        String imageData = "";
            // no icon while filtering is suspended
            ApplicationPrefs appPrefs = ApplicationPrefs.getInstance(appContext);
            if ( appPrefs.isSuspended() ) {
                return imageData;
            }
            // the icon comes from the directory with the most records for this country code
            String directoryId = WifiNetworkHelper.getInstance(appContext).getMaxCountDirId(countryCode);

            if (!StringUtil2.isNullOrEmpty(directoryId))
            {
                DirectoryInfo dirInfo = ConfigManager.getInstance(appContext).getDirectoryRecord(directoryId);
                if (dirInfo != null) {
                    return dirInfo.getIcon();
                }
            }
        return imageData;
    }

	/**
	 * Synchronized so only one instance is created.
	 */
	public static synchronized NetworkListStore getInstance(Context context) {
		appContext = context;
		if (instance == null) {
			OmLogger.info(LOG_TAG, "new instance");
			instance = new NetworkListStore();
		}
		return instance;
	}

	/**
	 * Also makes the next getDirIcon call reload the security and good-choice icons.
	 */
	public void clearCache() {
		synchronized(networkRecords) {
			networkRecords.clear();
		}
		securityIconLoaded = false;
		// fhIcon is not reset
		gcIconLoaded = false;
	}

	/**
	 * Picks the icon group by the code's first two characters, e.g. "GCxx" uses gcDirIcon; codes
	 * matching no group get "".
	 */
	public String getDirIcon(String countryCode) {
		String icon;
		if (sameCountryPrefix(countryCode, "DS")) {
			icon = securityDirIcon(countryCode);
		} else if (sameCountryPrefix(countryCode, "FH") || sameCountryPrefix(countryCode, "FHIS2") || sameCountryPrefix(countryCode, "FH.2")) {
			icon = fhDirIcon(countryCode);
		} else if (sameCountryPrefix(countryCode, "GI") || sameCountryPrefix(countryCode, "CG") || sameCountryPrefix(countryCode, "GC")
				   || sameCountryPrefix(countryCode, "FLT1") || sameCountryPrefix(countryCode, "FLT.2")) {

			icon = gcDirIcon(countryCode);
		} else {
			icon = "";
		}
		return icon;
	}


	public WifiNetworkList getNetworkRecord(String ssid, String androidEncryption) {
		// The Android encryption string is converted first, so the cache key and database lookup
		// both use the converted form.
		String encryption = WifiNetwork.android2ipassWifiEncryption(androidEncryption);
		WifiNetworkList wlist = null;

		if (networkRecords != null) {
			synchronized(networkRecords) {
				// A hit refreshes the access time so purgeStaleRecords keeps it.
				wlist = networkRecords.get(cacheKey(ssid, encryption));
				if (wlist != null) {
					wlist.updateAccessTime();
				}
			}
		}

		if (wlist == null) {
			wlist = WifiNetworkHelper.getInstance(appContext).select(ssid, encryption);

			// An empty or missing database result is replaced by a one-record unknown list, which
			// is cached too, so later lookups skip the database.
			if(wlist == null || wlist.size() == 0)
				wlist = getUnknownNetworkRecord(ssid, encryption);

			networkRecords.put(cacheKey(ssid, encryption), wlist);
		}
		// the exclusive list may change, so the flag is set on every lookup
		if(ApplicationPrefs.getInstance(appContext).foundInExclusivesPrefEx(ssid)){
			OmLogger.info(LOG_TAG, "foundInExclusivesPrefEx ssid = ", ssid);
			// The flag is set on the cached list itself, so every holder of that list sees it.
			wlist.setExclusive(true);
		}else{
			wlist.setExclusive(false);
		}
		// Runs after every lookup, including one that just added a list.
		purgeStaleRecords();
		return wlist;
	}
	public WifiNetworkList getUnknownNetworkRecord(String ssid, String encryption)
	{
		// default
		WifiNetworkList list = new WifiNetworkList();

		// A placeholder record with the given ssid and encryption, empty text fields and source
		// UNKNOWN.
		WifiNetworkRecord record = new WifiNetworkRecord(ssid, "", "", "", "", encryption, "", WifiNetworkRecord.NetworkSource.UNKNOWN, 1000, "", "","");

		list.add(record);
		return list;
	}

	/**
	 * Must be called for the location fields to be filled.
	 */
	public void initialize(){
		registerLocationListener(); // get location
	}

	public void registerLocationListener(){
		EventCenter.getInstance().subscribe(OMLocationEvent.class, locationListener);
	}

	/**
	 * Lists each cache key with the size of its list.
	 */
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer(200);
		Set<String> keys = networkRecords.keySet();
		sb.append("### IpassNwList Cache\n");
		for (String key : keys) {
			sb.append(key);
			sb.append(String.format(":%d ", networkRecords.get(key).size()));
		}
		sb.append("\n");
		return sb.toString();
	}
}
