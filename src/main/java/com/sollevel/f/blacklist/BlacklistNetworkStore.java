/*
 * Answers whether an SSID and BSSID pair is listed as a manual-login network, caching positive
 * answers in memory in front of the BlacklistNetworkDb lookup file. A lookup tries the cache under
 * the exact MAC key, then under the "any" key. On a miss it queries the database and caches any
 * row found; misses are never cached, so each negative lookup reaches SQLite. After each
 * successful lookup, garbageCollect may drop entries that have been idle for over an hour.
 */
package com.sollevel.f.blacklist;

import android.content.Context;

import com.sollevel.util.OmFormat;
import com.sollevel.util.OmLogger;
import com.sollevel.util.StringUtil2;

import java.util.Iterator;

public class BlacklistNetworkStore
{
    private final static String logTag = "OM.BlacklistNetworkStore";
    private static BlacklistNetworkStore instance = null;

    /**
     * Set at construction, so the first purge happens no sooner than an hour after the store is
     * created.
     */
    private long lastGcTime;
    private BlacklistEntryCache entryCache;
    /**
     * Overwritten by every getInstance call and used only to reach BlacklistNetworkDb.getInstance
     * on a cache miss.
     */
    private static Context context = null;

    private BlacklistNetworkStore()
    {
        lastGcTime = System.currentTimeMillis();
        entryCache = new BlacklistEntryCache();
    }

    private BlacklistEntry findEntry(String ssid, String mac, String filterAction)
    {
        String cacheKey = buildCacheKey(ssid, mac, filterAction);
        BlacklistEntry entry = entryCache.get(cacheKey);

        // if MAC specific entry not found, check for "any MAC" entry
        if (entry == null)
        {
            cacheKey = buildCacheKey(ssid, "any", filterAction);
            entry = entryCache.get(cacheKey);
        }

        return entry;
    }

    /**
     * 60 * 60 * 1000 is 3,600,000 ms. Purges run only from lookups, so with no lookups nothing is
     * removed. Iteration and removal hold the same entryCache lock that checkAndCacheEntry takes.
     */
    private void garbageCollect()
    {
        long currentTime = System.currentTimeMillis();
        if ((currentTime - lastGcTime) > 60 * 60 * 1000)
        {
            // check every one hour and clear record older than 1 hour from
            // cache.

            int purgeCounter = 0;
            lastGcTime = currentTime;
            synchronized (entryCache)
            {
            Iterator<BlacklistEntry> it = entryCache.values().iterator();
            while (it.hasNext())
            {
                BlacklistEntry cur = it.next();
                if ((currentTime - cur.getLastAccessTime()) > 60 * 60 * 1000)
                {
                    it.remove();
                    purgeCounter++;
                }
            }
            }

            OmLogger.i(logTag, new Object[] { String.format("garbageCollect purged %d record, %d remaining in cache", purgeCounter, entryCache.size()) });
        }
    }

    /**
     * Returns false without touching the cache or database when ssid is null or empty. An
     * exception during lookup returns the result so far and skips garbage collection.
     */
    private boolean checkAndCacheEntry(String ssid, String mac, String filterAction, String filter)
    {
        boolean rv = false;
        try
        {
            if (ssid != null && ssid.length() > 0 && entryCache != null)
            {
                synchronized (entryCache)
                {
                    mac = OmFormat.convertToOMFormat(mac);
                    // The filter value is passed as findEntry's third argument, and the put below
                    // also uses filter, so cache keys are built from filter consistently, never
                    // from filterAction.
                    BlacklistEntry cur = findEntry(ssid, mac, filter);

                    if (cur != null)
                    {
                        cur.updateAccessTime();
                        rv = true;
                    }
                    else
                    {
                        BlacklistNetworkDb db = BlacklistNetworkDb.getInstance(context);
                        BlacklistEntry dbEntry = db.select(ssid, mac, filterAction, filter);
                        if (dbEntry != null)
                        {
                            String macStr;
                            // A wildcard row, empty or "any", is cached under the "any" key so
                            // that findEntry's fallback serves it for every MAC on this SSID; a
                            // specific row is cached under the caller's converted MAC. Example:
                            // Cafe with filter ManualNetworkLogin and a wildcard row gives key
                            // "Cafe:" + converted "any" + ":ManualNetworkLogin".
                            if (StringUtil2.isNullOrEmpty(dbEntry.getMac()))
                            {
                                macStr = "any";
                            }
                            else if (dbEntry.getMac().equalsIgnoreCase("any"))
                            {
                                macStr = "any";
                            }
                            else
                            {
                                macStr = mac;
                            }

                            BlacklistEntry e = new BlacklistEntry(ssid, macStr);
                            entryCache.put(buildCacheKey(ssid, macStr, filter), e);
                            e.updateAccessTime();
                            rv = true;
                        }
                    }
                }
            }
        }
        catch(Exception e)
        {
            OmLogger.e(logTag, "Exception:", e.getMessage());
            return rv;
        }
        
        try
        {
            garbageCollect();
        }
        catch (Exception e)
        {
            OmLogger.e(logTag, "Exception:", e.getMessage());
        }
        
        return rv;
    }

    //
    // Builds a blacklist cache key. MAC is converted to OM format.
    //
    private String buildCacheKey(String ssid, String mac, String filterAction)
    {

        mac = OmFormat.convertToOMFormat(mac);

        return (ssid + ":" + mac + ":" + filterAction);
    }

    @Override
    public BlacklistNetworkStore clone() throws CloneNotSupportedException
    {
        throw new CloneNotSupportedException("Cannot clone BlacklistNetworkStore object");
    }

    public static synchronized BlacklistNetworkStore getInstance(Context context)
    {
        BlacklistNetworkStore.context = context;
        if (instance == null)
        {
            instance = new BlacklistNetworkStore();
        }
        return instance;
    }

    public boolean isManualLoginNetwork(String ssid, String bssid)
    {
        // Uses the fixed filterAction DoNotShowAsiPass and the fixed filter ManualNetworkLogin;
        // only the filter takes part in the cache key.
        return checkAndCacheEntry(ssid, bssid, "DoNotShowAsiPass", "ManualNetworkLogin");
    }
}
