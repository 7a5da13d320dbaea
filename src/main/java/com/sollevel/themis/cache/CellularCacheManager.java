/*
 * Caches JSON-serialised responses per cellular network id in an SQLite table and in an in-memory
 * map that mirrors rows once written or read. add replaces the row and the map entry. getResponse
 * checks the map first and falls back to loading the row into the map. performCacheMaintenance
 * empties the map and deletes expired rows. The table from createTable must exist before the other
 * database calls, whose failures are logged rather than thrown.
 */
package com.sollevel.themis.cache;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.sollevel.themis.cellular.CellularNetwork;
import com.sollevel.themis.cellular.ThemisCNResponse;
import com.sollevel.util.OmLogger;

import java.util.LinkedHashMap;

public class CellularCacheManager
{
    /**
     * Offset applied in add: an entry stored at time t millis expires at t + 3,600,000.
     */
    private final int cacheDurationMillis;

    /**
     * Keyed by the network's unique id; filled by add and by database reads in getResponse,
     * emptied wholesale by performCacheMaintenance.
     */
    private LinkedHashMap<String, CacheEntry> localCache;

    public CellularCacheManager()
    {
        localCache = new LinkedHashMap<String, CacheEntry>();

        cacheDurationMillis = 60 * 60 * 1000; // One hour
    }

    /**
     * The map entry is removed even when the database delete throws, which is only logged.
     */
    private synchronized void deleteEntry(SQLiteDatabase db, CellularNetwork cn)
    {
        String id = cn.getUniqueId();
        try
        {
            String where = String.format("%s =?", "id");
            db.delete("cellular_networks_cache", where, new String[] { id });
        } catch (Exception e)
        {
            OmLogger.e("OM.Themis.Cellular.CNCacheManager", "Could not delete data from cellular networks cache id = ", id);
        }
        localCache.remove(id);
    }

    /**
     * Callers hold the instance lock; a later put for the same id replaces the earlier entry.
     */
    private void cacheLocally(CellularNetwork cn, String response, long exp)
    {
        CacheEntry entry = new CacheEntry(exp, response);
        localCache.put(cn.getUniqueId(), entry);
    }

    /**
     * Null responses are ignored; adding at 1,000 ms stores expiry_time 3,601,000.
     */
    public synchronized void add(SQLiteDatabase db, ThemisCNResponse cnResponse)
    {
        if (cnResponse != null)
        {
            CellularNetwork cn = cnResponse.cellularNetwork;
            String id = cn.getUniqueId();
            try
            {
                OmLogger.d("OM.Themis.Cellular.CNCacheManager", "Adding data for cellular network ", id);
                String response = cnResponse.toJsonString();
                long exp = System.currentTimeMillis() + cacheDurationMillis;
                // Needed because id is the primary key, so a second insert for the same id would
                // fail and return -1.
                this.deleteEntry(db, cn); // Make sure we delete any duplicates
                ContentValues values = new ContentValues();
                values.put("id", id);
                values.put("response", response);
                values.put("expiry_time", exp);

                long rowID = db.insert("cellular_networks_cache", null, values);
                cacheLocally(cn, response, exp);
                if (rowID == -1)
                {
                    OmLogger.i("OM.Themis.Cellular.CNCacheManager",
                            String.format("Failed to add %s data to cellular networks cache", id));
                } else
                {
                    OmLogger.d("OM.Themis.Cellular.CNCacheManager", String.format("Added data for cellular %s => %s", id, response));
                }
            } catch (Exception e)
            {
                OmLogger.e("OM.Themis.Cellular.CNCacheManager", "Could not add %s data to networks cache ", id);
            }
        }
    }

    public void createTable(SQLiteDatabase db)
    {
        db.execSQL("CREATE TABLE IF NOT EXISTS cellular_networks_cache(id TEXT PRIMARY KEY,response TEXT NOT NULL,expiry_time INTEGER NOT NULL)");
    }

    /**
     * Reloads the row into the map when the map has no usable entry, then checks again; returns
     * null when nothing is cached, or only an expired entry exists and ignoreExpiration is false.
     */
    public synchronized ThemisCNResponse getResponse(SQLiteDatabase db, CellularNetwork cn, boolean ignoreExpiration)
    {
        ThemisCNResponse response = getResponseFromLocalCache(cn, ignoreExpiration);
        if (response == null)
        {
            // Open a cursor
            Cursor cursor = null;
            try
            {
                String id = cn.getUniqueId();
                String where = String.format("%s = ?", "id");
                cursor = db.query("cellular_networks_cache", new String[] { "id",
                        "response", "expiry_time" }, where, new String[] { id }, null, null,
                        null);

                // At most one row matches the primary key; it overwrites any expired map entry
                // before the second lookup.
                while (cursor.moveToNext())
                {
                    String cnId = cursor.getString(0);
                    String responseStr = cursor.getString(1);
                    long expTime = cursor.getLong(2);
                    cacheLocally(cn, responseStr, expTime);
                }
            } catch (Exception e)
            {
                OmLogger.e("OM.Themis.Cellular.CNCacheManager", e.getMessage());
            } finally
            {
                // Close the cursor
                if (cursor != null)
                {
                    cursor.close();
                }
            }

            // A row read from the database can itself be expired, giving null here unless
            // ignoreExpiration is true.
            response = getResponseFromLocalCache(cn, ignoreExpiration);
            if (response != null)
            {
                OmLogger.i("OM.Themis.Cellular.CNCacheManager", String.format("Cached response for cellular network %s => %s",
                        cn.getUniqueId(), response.toJsonString()));
            }
        }
        return response;
    }

    /**
     * Parses the stored JSON anew on each call; a missing entry gives null either way, and an
     * entry expiring at 3,601,000 counts only while the clock reads below that.
     */
    public ThemisCNResponse getResponseFromLocalCache(CellularNetwork cn, boolean ignoreInvalid)
    {
        CacheEntry entry = localCache.get(cn.getUniqueId());
        ThemisCNResponse cached = null;
        if (entry != null)
        {
            cached = ThemisCNResponse.parseJson(entry.response);
        }
        if (ignoreInvalid || (entry != null && entry.expiryMillis > System.currentTimeMillis()))
        {
            return cached;
        } else
        {
            return null;
        }
    }

    /**
     * Clearing the whole map keeps it from holding rows deleted below; unexpired rows are reloaded
     * on demand by getResponse.
     */
    public synchronized void performCacheMaintenance(SQLiteDatabase db)
    {
        localCache.clear();
        long now = System.currentTimeMillis();
        try
        {
            // A row whose expiry equals now is deleted, matching the map check, which treats
            // expiryMillis == now as expired.
            String where = String.format("%s <=?", "expiry_time");
            int count = db.delete("cellular_networks_cache", where, new String[] { Long.toString(now) });
            OmLogger.i("OM.Themis.Cellular.CNCacheManager", "Deleted expired rows, count = ", count);
        } catch (Exception e)
        {
            OmLogger.e("OM.Themis.Cellular.CNCacheManager", "Could not delete expired data from cellular networks cache");
        }
    }
}
