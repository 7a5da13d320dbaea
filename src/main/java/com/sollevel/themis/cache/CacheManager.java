/*
 * Caches Themis Wi-Fi access-point responses in SQLite and in an in-memory map, both keyed by
 * "ssid-lowercasemac", and hands cellular responses to a separate store that shares the same
 * database. Each networks_cache row keeps its response JSON, an absolute expiry time, the TTL used
 * to compute that expiry and an eval_res label. Later calls shorten or extend the TTL after a
 * connection fails or succeeds. Reads check memoryCache first; on a miss they load matching rows
 * into it and read it again. The constructor registers a broadcast receiver, a daily alarm and an
 * event subscription, and uninitialize undoes the receiver, alarm and subscription.
 */
package com.sollevel.themis.cache;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.v4.content.LocalBroadcastManager;

import com.sollevel.bus.EventCenter;
import com.sollevel.conn.wlan.WifiNetwork;
import com.sollevel.events.OMThemisFindCNResponseEvent;
import com.sollevel.network.NetworkService;
import com.sollevel.network.OMNetwork;
import com.sollevel.subscriber.EventSubscriber;
import com.sollevel.themis.ThemisApResponse;
import com.sollevel.themis.ThemisHandler;
import com.sollevel.themis.cellular.CellularNetwork;
import com.sollevel.themis.cellular.ThemisCNResponse;
import com.sollevel.themis.settings.UsePreference;
import com.sollevel.util.OmLogger;
import com.sollevel.util.StringUtil2;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * We store a single entry per network (ssid + bssid) combination. 
 * 
 * eval_res represents the detection done by client.
 * 
 * The TTL for each mac is saved as well - this is how long its considered valid for on the client side
 * 
 */
public class CacheManager extends SQLiteOpenHelper
{
    private static final String LOG_TAG = "OM.Themis.Db.CacheManager";

    private final int ONE_SECOND_MS = 1000;
    private final int ONE_MINUTE_MS = ONE_SECOND_MS * 60;

    private final int ONE_HOUR_MS = (ONE_MINUTE_MS * 60);

    /**
     * ONE_DAY_MS is 86,400,000 and fits in an int, but times 30 it would pass the int maximum, so
     * the 30L literal makes the product long: 2,592,000,000.
     */
    private final int ONE_DAY_MS = (ONE_HOUR_MS * 24);
    // Entries for recognized SSIDs should only be cached for 30 days
    private final long THIRTY_DAYS_MS = (ONE_DAY_MS * 30L);

    private final int FOUR_HOURS_MS = ONE_HOUR_MS * 4;

    private final int ONE_HOUR_TTL_MS = ONE_HOUR_MS;
    /**
     * ONE_HOUR_MS * 8 is 28,800,000, which fits in an int before it is widened to long.
     */
    private final long EIGHT_HOURS_MS = (ONE_HOUR_MS * 8);
    private final long FIFTEEN_MINUTES_MS = (ONE_MINUTE_MS * 15);

    private final long TWO_HOURS_MS = (ONE_HOUR_MS * 2);
    
    /**
     * Starts at construction time, and only clearIfStale resets it, so clears made by other
     * methods do not restart the two-hour window.
     */
    private long lastCleanupTime = System.currentTimeMillis();
    private AlarmManager alarmManager;
    private PendingIntent maintenancePendingIntent;
    /**
     * Holds raw response JSON plus expiry under createId keys. It is never trimmed entry by entry;
     * it is emptied as a whole by clearIfStale and by the bulk delete methods.
     */
    private LinkedHashMap<String, CacheEntry> memoryCache = new LinkedHashMap<String, CacheEntry>();
    private final CellularCacheManager responseStore;
    private Context context;
    private CacheMaintenanceReceiver receiver;
    private FindCnResponseListener cnResponseListener;
    private ThemisHandler themis;



    /**
     * Raising this value makes SQLiteOpenHelper call onUpgrade on an existing database.
     */
    private static final int DB_VERSION = 2;

    /**
     * Stored by name in eval_res. deleteExpiredUnknownRows compares these names as text:
     * "false_positive" and "ipass_unknown" sort at or below "ipass_unknown", while "yes_ipass"
     * sorts above it.
     */
    private enum EvalResult {
        yes_ipass, ipass_unknown, false_positive;
    }

    /**
     * Constructor
     * 
     * @param context
     */
    public CacheManager(Context context, final ThemisHandler themis)
    {
        super(context, "themis_db", null, DB_VERSION);
        this.context = context;
        this.themis = themis;
        // The receiver, the IntentFilter and the alarm intent all rely on the same action string
        // "cache_maintenance_action"; changing it in only one place stops maintenance from
        // running.
        receiver = new CacheMaintenanceReceiver(themis);
        registerMaintenanceReceiver(context);
        scheduleMaintenanceAlarm(context);
        responseStore = new CellularCacheManager();
        cnResponseListener = new FindCnResponseListener();
        // With this subscription, cellular lookups that return HTTP 200 are written through
        // addResponse.
        EventCenter.getInstance().subscribe(OMThemisFindCNResponseEvent.class, cnResponseListener);        
    }
	
	/**
	 * Undoes the registrations made by the constructor; it does not close the database. Android
	 * throws if a receiver that is no longer registered is unregistered, so this must run only
	 * once per instance.
	 */
	public void uninitialize(Context context)
	{
		unregisterMaintenanceReceiver(context);
		EventCenter.getInstance().unsubscribe(cnResponseListener);
	}
	
	private class FindCnResponseListener extends EventSubscriber<OMThemisFindCNResponseEvent> 
	{
		@Override
		public void onEvent(OMThemisFindCNResponseEvent e)
		{
			// Responses with any code other than 200 are dropped whole, so failed lookups never
			// overwrite cached cellular data.
			int code = e.getResponseCode();
			
			// Only valid responses are stored in the cache
			if (code == HttpURLConnection.HTTP_OK)
			{
				for(ThemisCNResponse response : e.getCNResponseList())
				{
					// addResponse still drops the response unless the Kronos preference is set to
					// use.
					addResponse(response);
				}
			}
		}
	}

	/**
	 * Because the request code (3) and intent are the same on every call, getBroadcast matches any
	 * PendingIntent made earlier, so the cancel below removes an alarm left by an earlier
	 * instance.
	 */
	private void scheduleMaintenanceAlarm(Context context)
	{
		// Intent for the receiver registered in registerMaintenanceReceiver that triggers the daily maintenance alarm
		Intent intent = new Intent().setPackage(context.getPackageName());
		
		intent.setAction("cache_maintenance_action");
		
		// Get a PendingIntent containing the entire intent
		maintenancePendingIntent = PendingIntent.getBroadcast(context, 3,
				intent, 0);

		alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

		// Remove any previous alarm that we have set.
		alarmManager.cancel(maintenancePendingIntent);
		
		// First run in five minutes, then once a day
		Calendar currentTime = Calendar.getInstance();
		currentTime.setTimeInMillis(System.currentTimeMillis());
		// 300,000 ms is five minutes, and the repeat interval of 86,400,000 ms equals ONE_DAY_MS.
		// RTC alarms do not wake the device, so a due alarm fires the next time the device is
		// awake.
		currentTime.add(Calendar.MILLISECOND, 300000);
		alarmManager.setRepeating(AlarmManager.RTC,
				currentTime.getTimeInMillis(),
				86400000L,
				maintenancePendingIntent);
	}

	private void registerMaintenanceReceiver(Context context)
	{
		// Registered at runtime, so maintenance broadcasts arrive only while this instance is
		// registered.
		IntentFilter intentFilter = new IntentFilter("cache_maintenance_action");
		context.registerReceiver(receiver,
				intentFilter);
	}

	private void unregisterMaintenanceReceiver(Context context)
	{
		context.unregisterReceiver(receiver);
		if (alarmManager != null) {
			alarmManager.cancel(maintenancePendingIntent);
		}
	}

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        // id holds createId(ssid, mac) and is unique, so each ssid/mac pair has at most one row.
        // expiry_time is an absolute epoch time in milliseconds.
        String statement = "CREATE TABLE IF NOT EXISTS networks_cache(" + 
        		"id TEXT PRIMARY KEY," +  
                "mac TEXT NOT NULL," + 
        		"ssid TEXT NOT NULL," + 
                "ap_response TEXT NOT NULL," +
                "expiry_time INTEGER NOT NULL," + 
        		"eval_res TEXT NOT NULL," + 
                "ttl INTEGER NOT NULL)"; // store TTL in Milliseconds
        
        // Add the statement to the db
        db.execSQL(statement);
        
        // key uses the same "prefix-mac" format as networks_cache ids, with one row per pair.
        statement = "CREATE TABLE IF NOT EXISTS probe_cache(" + 
        		"key TEXT PRIMARY KEY," + 
                "expiry_time INTEGER NOT NULL)";
        
        db.execSQL(statement);

        
        // The cellular store creates its own table in the same database, so one helper owns every
        // table.
        responseStore.createTable(db);
    }
    
    @Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
    	OmLogger.info(String.format("Upgrading themis cache db, %d => %d", oldVersion, newVersion));
    	
    	// Tables are created with IF NOT EXISTS, so existing tables are kept and missing ones are added.
    	onCreate(db);
    }

    /**
     * Stores the response for every bssid it covers.
     * 
     * @param network
     * @param response
     */
    public synchronized void add(WifiNetwork network, ThemisApResponse response)
    {
        OmLogger.debug(LOG_TAG, "Adding data for network ", network.ssid);

        try {
            SQLiteDatabase db = getWritableDatabase();

            // Check if this is a false-positive network and insert the db row with a TTL of 1 hr.
            // if it is, else set it to 4 hrs.
            long itemTtlMillis = FOUR_HOURS_MS;
            // False-positive networks get a one-hour TTL; every other network gets four hours.
            if (network.isThemisFalsePositiveNetwork())
                itemTtlMillis = ONE_HOUR_MS;

            EvalResult eval = EvalResult.yes_ipass;
            // An empty Themis response wins over the false-positive check. For example, a network
            // that is both empty and false-positive is labeled ipass_unknown but keeps the
            // one-hour TTL.
            if (network.hasEmptyThemisNetworksResponse()) {
                eval = EvalResult.ipass_unknown;
            } else if (network.isThemisFalsePositiveNetwork()) {
                eval = EvalResult.false_positive;
            }

            // Computed once, so every bssid in this response gets the same expiry.
            long expires = System.currentTimeMillis() + itemTtlMillis;
            
            // Rows are keyed by the response prefix, not by network.ssid, so readers must pass an
            // SSID equal to that prefix to get a hit.
            String ssid = response.prefix;
            String responseJson = response.getJsonString();
            
            for (String bssid : response.tags)
            {
                String hashedId = createId(ssid, bssid);
                
                // id is a primary key, so a plain insert would fail for a pair that is already
                // cached. Deleting first, which also drops the memory entry, makes this a replace.
                delete(ssid, bssid);
           
            ContentValues values = new ContentValues();
            values.put("id", hashedId);
            // Lower-cased so it matches the lower-cased mac used in the loadFromDatabase query.
            values.put("mac", bssid.toLowerCase());
            values.put("ssid", ssid);
            values.put("ap_response", responseJson);
            values.put("expiry_time", expires);
            values.put("eval_res", eval.toString());
            values.put("ttl", itemTtlMillis);

            long id = db.insert("networks_cache", null, values);
            
            // putInMemory may first empty the whole map through clearIfStale.
            putInMemory(hashedId, responseJson, expires);
            
            if (id == -1) {
                OmLogger.info(LOG_TAG, String.format("Failed to add %s-%s data to networks cache", ssid, bssid));
            }else {
                OmLogger.debug(LOG_TAG, String.format("Added %s-%s data to networks cache", ssid, bssid));
            }
            
            }
        } catch (Exception e) {
            // An exception here ends the loop, so the remaining tags are not stored.
            OmLogger.error(LOG_TAG, "Could not add ssid-bssid data to networks cache ",
                    network.getSSID(), network.getBSSID());
        }
    }

    /**
     * Writes a probe_cache row for each response tag, valid for 24 hours, replacing any earlier
     * row with the same key by deleting and then inserting.
     */
    public synchronized void addProbeResponse(ThemisApResponse response)
    {
    	SQLiteDatabase db = null;
    	
    	long now = System.currentTimeMillis();
    	
    	try
    	{
            // Cached probe entries stay valid for 24 hours
            long expiryTime = now + ONE_DAY_MS;
            db = getWritableDatabase();
            
            for (String mac : response.tags)
            {
            	String key = createId(response.prefix, mac);
            	
		        ContentValues values = new ContentValues();
		        values.put("key", key);
		        values.put("expiry_time", expiryTime);
		        int count = db.delete("probe_cache", String.format("%s =?", "key"), new String[] { key });
		        OmLogger.verbose(LOG_TAG, "Deleted " + count + " from probe_cache");
		
		        long id = db.insert("probe_cache", null, values);
		        if (id == -1) {
		            OmLogger.error(LOG_TAG, "Could not insert row for ", response.toString());
		        }
            }
        } catch (Exception e) {
            OmLogger.error(LOG_TAG, e.getMessage());
        }
        finally {
            if (db != null)
            {
            	// Closes the helper's shared connection; the next getWritableDatabase or
            	// getReadableDatabase call reopens it.
            	db.close();
            }
        }

    }

    public synchronized void addResponse(ThemisCNResponse response)
    {
        try {
            // Cellular responses are stored only when the Kronos preference is use; otherwise the
            // call does nothing.
            if (themis.getKronosState() == UsePreference.use)
            {  
                SQLiteDatabase db = getWritableDatabase();
            
                responseStore.add(db, response);
            }             
        }
        catch(Exception e)
        {
        	OmLogger.info(LOG_TAG, e.getMessage());
        }            
    }

    public String createId(String ssid,String mac)
    {
        // The SSID is kept as given and only the mac is lower-cased, for example ("Cafe", "AA:BB")
        // gives "Cafe-aa:bb".
        return String.format("%s-%s",ssid, mac.toLowerCase());
    }
    
    public synchronized void delete(String ssid, String mac)
    {        
        String hashedId = createId(ssid, mac);

        try {
            SQLiteDatabase db = getWritableDatabase();
            db.delete("networks_cache", String.format("%s =?", "id"), new String[] { hashedId });
            
        } catch (Exception e) {
            OmLogger.error(LOG_TAG, "Could not delete ssid-bssid combo data from networks cache ", ssid ,
                                     mac);
        }
        // Runs even when the database delete threw, so the memory entry is always removed.
        memoryCache.remove(hashedId);      
    }

    public synchronized void deleteAll()
    {
        try {
            SQLiteDatabase db = getWritableDatabase();

            // A where clause of "1" matches every row, so delete returns the number of rows
            // removed. The cellular store's table is not touched.
            String whereClause = "1";
            int count = db.delete("networks_cache", whereClause, null);
            OmLogger.info(LOG_TAG, "Deleted ", "networks_cache", " all rows, count = ", count);
            
            count = db.delete("probe_cache", whereClause, null);      
            OmLogger.info(LOG_TAG, "Deleted ", "probe_cache", " all rows, count = ", count);
           
            memoryCache.clear();
        } catch (Exception e) {
            OmLogger.error(LOG_TAG, "Exception = ", e);
        }
    }

    public synchronized void deleteExpiredProbeRows()
    {
    	SQLiteDatabase db = null;

        try {
            db = getWritableDatabase();
            
            String whereClause = String.format("%s <=?", "expiry_time");
            
            // The limit is inclusive, so a row whose expiry equals now counts as expired.
            db.delete("probe_cache", whereClause, new String[] { Long.toString(System.currentTimeMillis()) });
            
        } catch (Exception e) {
            OmLogger.error(LOG_TAG, e.getMessage());
        }
        finally
        {
        	if (db != null)
        	{
        		db.close();
        	}
        }
    }
    
    /**Deletes expired rows whose eval_res compares at or below 'ipass_unknown'.
    **/
    public synchronized int deleteExpiredUnknownRows()
    {
        int count = 0;
        // Cleared up front so no stale copy of a deleted row can be served from memory, even if
        // the delete below fails.
        memoryCache.clear();
        
        long now = System.currentTimeMillis();
        
        try {
            SQLiteDatabase db = getWritableDatabase();

            String whereClause = String.format("%s <=? and %s <=?", "expiry_time", "eval_res");
            // The now string is compared with the INTEGER column as a number. eval_res is compared
            // as text, so with the enum names this deletes expired ipass_unknown and
            // false_positive rows and keeps yes_ipass rows.
            count = db.delete("networks_cache", whereClause, new String[] { Long.toString(now), EvalResult.ipass_unknown.toString() });
            
            OmLogger.info(LOG_TAG, "Deleted expired 'ipass_unknown' rows, count = ", count);
        } catch (Exception e) {
            OmLogger.error(LOG_TAG, "Could not delete expired data from networks cache");
        }
        
        return count;
    }

    /**
     * We only save a maximum of 30 days data in the cache, Anything older than that is deleted.
     */
    public synchronized void deleteRecordsOlderThan30Days()
    {
    	memoryCache.clear();
    	
    	SQLiteDatabase db = null;
    	int count = 0;

        try {
            db = getWritableDatabase();
            
            String whereClause = String.format("%s <?", "expiry_time");
            
            
            // Rows whose expiry is more than 30 days in the past are removed whatever their
            // eval_res. For example, a row that expired 31 days ago is deleted, while one that
            // expired 29 days ago stays.
            long cutoffTime = System.currentTimeMillis() - THIRTY_DAYS_MS;
            count = db.delete("networks_cache", whereClause, new String[] { Long.toString(cutoffTime) });
        } catch (Exception e) {
            OmLogger.error(LOG_TAG, e.getMessage());
        }
        finally
        {
        	if (db != null)
        	{
        		// Logged only if the database opened; the count stays 0 if the delete threw.
        		OmLogger.info(LOG_TAG, "Total rows deleted", count);
        		db.close();
        	}
        }
    }

    /**
     * Not synchronized itself; only its first step, deleteExpiredUnknownRows, holds the lock. The
     * cellular maintenance then runs on a freshly obtained writable database.
     */
    public void doCacheMaintenance()
    {
    	SQLiteDatabase db;
    	
        deleteExpiredUnknownRows();
        
        db = getWritableDatabase();
        responseStore.performCacheMaintenance(db);
    
    }
    
    public int downgradeFailedNetwork(String ssid)
    {
        List<String> bssids = NetworkService.getInstance(context).getAssociatedBSSIDs(ssid);
        
        // Each BSSID the network service links to this SSID gets a one-hour TTL counted from now,
        // unless its row already has that TTL.
        return updateTtl(ssid, bssids, ONE_HOUR_MS);
    }
    
    public synchronized List<String> getCachedSsids()
    {
    	List<String> ssidList = new ArrayList<String>();
    	
    	SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = null;
        
        try
        {
        	// The returned strings are whole probe_cache keys in "prefix-mac" form, not bare
        	// SSIDs.
        	cursor = db.rawQuery("select distinct key from probe_cache", null);
        	
	        while (cursor.moveToNext()) 
	         {
	         	ssidList.add(cursor.getString(0));
	         }
        } 
        catch (Exception ex) 
        {
        	OmLogger.error(LOG_TAG, ex.getMessage());
        } 
        finally {
            if (cursor != null) cursor.close();
            db.close();
        }
        
        return ssidList;
    }
    
	public synchronized ThemisCNResponse getResponse(CellularNetwork cellularNetwork)
	{
        ThemisCNResponse response = null;
        try {
            if (cellularNetwork != null)
            {
                // The cellular store's memory lookup runs first, and the database is read only on
                // a miss. A null network returns null without any lookup.
                response = responseStore.getResponseFromLocalCache(cellularNetwork, false);
                if (response == null)
                {
                    response = responseStore.getResponse(getReadableDatabase(), cellularNetwork, false);
                }
            }    
        } catch(Exception e)
        {
        	OmLogger.info(LOG_TAG, e.getMessage());
        } 		
        return response;
	}

	
    public synchronized ThemisApResponse getResponse(OMNetwork omNetwork, boolean ignoreExpiry)
    {
    	if (omNetwork == null) return null;
    	
    	
        List<WifiNetwork> matchingNetworks = omNetwork.getWifiNetworks();

        ThemisApResponse response = null;

        // All or nothing: if any Wi-Fi network has no valid cached response, the result is null.
        // For example, three access points with the second missing returns null. An empty list
        // also returns null.
        for (WifiNetwork network : matchingNetworks)
        {
        	
        	ThemisApResponse candidateResponse = loadFromDatabase(network, ignoreExpiry);
        	if (candidateResponse == null)
            {
            	response = null;
            	break;
            }
        	else
        	{
        		if (response == null)
        		{
        			// The first hit becomes the merged result, and later hits only fill in its
        			// coordinates and add their BSSID.
        			response = candidateResponse;       			
        		}
        		// -181.0 is treated as "no coordinate", since it lies outside the valid latitude
        		// and longitude ranges; it is replaced by the first candidate value that differs
        		// from it.
        		if (response.getLatitude() == -181.0)
        		{
        			response.setLatitude(candidateResponse.getLatitude());
        		}
        		if (response.getLongitude() == -181.0)
        		{
        			response.setLongitude(candidateResponse.getLongitude());
        		}
        	
        		// Lower-cased stripped BSSIDs are appended to whatever tags the first parsed
        		// response already holds.
        		response.tags.add(network.strippedBssid.toLowerCase());
        	}
        		
        	
        }
             	
        if (response != null)
        {
        	OmLogger.info(LOG_TAG, String.format("Cached response for %s => %s", response.toString(), response.getJsonString()));
        }

        return response;
    }

    private synchronized ThemisApResponse loadFromDatabase(WifiNetwork network, boolean ignoreExpiry)
    {
    	// First check the in memory cache
    	ThemisApResponse response = getFromMemory(network, ignoreExpiry);
    	
    	// If we don't have it in our memory cache, then try the db
    	
    	if (response == null)
    	{
	        Cursor cursor = null;
	        try {
	            SQLiteDatabase db = getReadableDatabase();
	
	            // The mac is lower-cased because add stores it that way.
	            String statement = String.format("%s = ? and %s = ?", "ssid", "mac");
	            cursor = db.query("networks_cache", new String[] { 
	            		"id", 
	            		"ap_response", 
	            		"expiry_time" },
	                    statement, 
	                    new String[] { network.getSSID(), network.strippedBssid.toLowerCase() },
	                    null, null, null);
	
	            // Every matching row goes into memory whatever its expiry, and the expiry check is
	            // then made once in getFromMemory.
	            while (cursor.moveToNext()) {
	
	            	putInMemory(cursor.getString(0), cursor.getString(1), cursor.getLong(2));
	            }
	    
	        } catch (Exception ex) {
	            OmLogger.error(LOG_TAG, ex.getMessage());
	        } finally {
	            if (cursor != null) cursor.close();
	        }
	    		
        	// Reads the entry through the same key the rows were just stored under, provided the
        	// stored id's prefix equals this network's SSID.
        	response = getFromMemory(network, ignoreExpiry);
        	 
    	}
    	
    	return response;
    }
    
    private void putInMemory(String id, String responseString, long expiryTime)
    {
    	clearIfStale();
    	// The stale check runs before the put, so the new entry survives even when the map is
    	// emptied.
    	CacheEntry entry = new CacheEntry(expiryTime, responseString);
    	memoryCache.put(id, entry);		
	}
    
    private ThemisApResponse getFromMemory(WifiNetwork network, boolean ignoreExpiry)
    {
    	ThemisApResponse response = null;
    	
    	String key = createId(network.getSSID(), network.strippedBssid);
    	CacheEntry entry = memoryCache.get(key);	
    	
		if (entry != null)
		{
			// The JSON is parsed again on every hit, and the prefix is then set to the caller's
			// SSID. JSON that cannot be parsed counts as a miss.
			response = ThemisApResponse.parseJson(entry.response);
			if (response == null) return null;
			
			response.prefix = network.getSSID();
		}
		
		// With ignoreExpiry set, an expired entry is still returned; without it, an expiry equal
		// to now counts as expired. A missing entry gives null either way.
		if ((!ignoreExpiry) && ((entry == null) || (entry.expiryMillis <= System.currentTimeMillis())))
		{
			return null;
		}
		
		return response;
    }
    
    // Drops the memory cache when it grows past 200 entries or was last cleared over two hours ago
    private void clearIfStale()
    {
    	// Checked before each insert, so the map can reach 201 entries; the next insert then
    	// empties it.
    	if ((memoryCache.values().size() > 200) || (isMemoryStale()))
    	{
    		lastCleanupTime = System.currentTimeMillis();
    		memoryCache.clear();
    	}
    	
    }

	private boolean isMemoryStale()
	{
		return (System.currentTimeMillis() - lastCleanupTime) > TWO_HOURS_MS;
	}
    
    public int upgradeSuccessfulTtl(String ssid)
    {
        List<String> bssids = NetworkService.getInstance(context).getAssociatedBSSIDs(ssid);
        // Each linked BSSID's row gets a fifteen-minute TTL counted from now, unless it already
        // has that TTL.
        return updateTtl(ssid, bssids, FIFTEEN_MINUTES_MS);
    }

	private synchronized int updateTtl(String ssid, List<String> bssids, long ttlMillis)
	{
        long now = System.currentTimeMillis();
        int count = 0;
        try {
            SQLiteDatabase db = getWritableDatabase();

            // Rows whose ttl already equals the new value are skipped, so repeated calls do not
            // keep pushing their expiry forward.
            String statement = String.format("%s =? and %s != ?", "id", "ttl");
            
            if (bssids != null)
            {
                for (String bssid : bssids)
                {
                    // BSSIDs are stripped here and lower-cased by createId, so the keys match rows
                    // written by add.
                    String key = createId(ssid, StringUtil2.stripBssid(bssid));
                    ContentValues values = new ContentValues();
                    // For example, a row with a four-hour TTL downgraded at time T gets expiry T +
                    // 3,600,000 and ttl 3,600,000.
                    values.put("expiry_time", now + ttlMillis);
                    values.put("ttl", ttlMillis);
                    int updated = db.update("networks_cache", values, statement, new String[] { key, Long.toString(ttlMillis)});
                    count += updated;
                    OmLogger.debug(LOG_TAG, "Updated " + updated + " TTL rows for " + key);
                    
                    if (updated >= 1) {
                        // Removing the memory entry makes the next read reload the new expiry from
                        // the database. A null bssids list updates nothing and returns 0.
                        memoryCache.remove(key);
                    }
                }
            }
            
        } catch (Exception e) {
            OmLogger.error(LOG_TAG, e.getMessage());
        }
        
        return count;
	}

	public synchronized int upgradeSuccessfullyConnectedNetwork(WifiNetwork network)
    {
        long now = System.currentTimeMillis();
        int count = 0;
        try {
            SQLiteDatabase db = getWritableDatabase();

            // Only a row whose ttl is exactly four hours, which add gives to non-false-positive
            // networks, is extended to eight hours from now. Rows at one hour or fifteen minutes
            // are left as they are. Since id is unique, the count is 0 or 1.
            String statement = String.format("%s =? and %s =?", "id", "ttl");
            String key = createId(network.ssid, network.strippedBssid);
            ContentValues values = new ContentValues();
            values.put("expiry_time", now + EIGHT_HOURS_MS);
            values.put("ttl", EIGHT_HOURS_MS);

            count = db.update("networks_cache", values, statement, new String[] { key,
                    Long.toString(FOUR_HOURS_MS) });
            OmLogger.info(LOG_TAG, "Updated rows, count = ", count);
            
            if (count >= 1) {
                memoryCache.remove(key);
            }
            
        } catch (Exception e) {
            OmLogger.error(LOG_TAG, "Could not update data in networks cache");
        }
        
        return count;
    }

}
