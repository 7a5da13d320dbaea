/*
 * Stores a history of Wi-Fi connection records in a local SQLite table and serves two read views
 * of it: a short list of recent successful, displayable connections, and the per-network history
 * of authenticated connections for a set of BSSIDs within a time window. A nested open helper
 * creates the table and migrates older schema versions into the current one. Inserts go through
 * one lazily compiled statement. History reads pass through an in-memory cache keyed by SSID that
 * new inserts append to and that is cleared by size, age or purge. Callers obtain the single
 * shared instance through getInstance.
 */
package com.sollevel.history;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.sollevel.config.ConnectionRecord;
import com.sollevel.util.OmLogger;
import com.sollevel.util.StorageUtil;
import com.sollevel.util.StringUtil2;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class RecentConnectionHelper
{
    private static final String TAG = "OM.RecentConnectionHelper";

    private static final String RECENT_CONNECTIONS_DB = "recent_connections.db";
    /**
     * Schema version handed to the open helper; raising it above an installed version makes
     * onUpgrade run with that older version number.
     */
    private static final int SHWD_DB_VERSION = 3;
    private static final String RECENT_CONNECTIONS_TABLE = "recent_connections";
    /**
     * Credential status written into every row carried over by the migrations, since older schemas
     * had no credstatus column.
     */
    private static final int DEFAULT_CRED_STATUS_VALUE = -1;
    /**
     * Upper bound on how many records getRecentConnections returns, and the initial capacity of
     * its Vector.
     */
    private static final int RECENT_CONNECTIONS_SIZE = 20;

    private static final String SSID = "ssid";
    private static final String TIMESTAMP = "timestamp";
    private static final String DIR_ID = "dirId";
    private static final String SYSTIME = "systime";
    private static final String BSSID = "bssid";
    private static final String CONNECTION_STATUS = "connectionstatus";
    private static final String CONNECTION_STATUS_CODE = "connectionstatuscode";
    private static final String RTN_STATUS = "rtnstatus";
    private static final String LATITUDE = "latitude";
    private static final String LONGITUDE = "longitude";
    private static final String CONNECT_MODE = "connect_mode";
    private static final String REQUIRE_AUTH = "require_auth";
    private static final String DISPLAY = "display";
    private static final String ACTIVE = "active";
    private static final String CRED_STATUS = "credstatus";

    /**
     * Column order here is id followed by the same fifteen names in the same order as columnNames.
     * migrateFromVersion2 depends on this because it copies rows with select * and appends
     * credstatus last.
     */
    private static final String RECENT_CONNECTIONS_TABLE_CREATE_STR = "create table  recent_connections (id integer primary key autoincrement,  ssid text,  timestamp text,  dirId text , systime long , bssid text , connectionstatus integer , connectionstatuscode integer , rtnstatus integer , latitude real , longitude real , connect_mode integer ,  require_auth integer , display integer , active integer , credstatus integer )";

    /**
     * Single shared instance, created on the first getInstance call and kept afterwards.
     */
    private static RecentConnectionHelper instance;
    private Context context;
    private RecentConnectionDbHelper dbHelper;
    /**
     * Compiled once on the first insert and reused for every later insert. It is rebound in full
     * each time, so values from an earlier record never leak into the next one.
     */
    private SQLiteStatement insertStatement;

    /**
     * Open helper for the history database. It creates the current table and, on upgrade, rebuilds
     * it from versions 1 and 2 by renaming the old table, creating the new one and copying rows
     * back.
     */
    private static class RecentConnectionDbHelper extends SQLiteOpenHelper
    {

        /**
         * Creates a new instance of the RecentConnectionDbHelper class.
         *
         * @param context - The context.
         * @param dbName - The database name.
         * @param factory - The cursor factory.
         * @param dbVersion - The database version.
         */
        public RecentConnectionDbHelper(Context context, String dbName, SQLiteDatabase.CursorFactory factory, int dbVersion)
        {
            super(context, dbName, factory, dbVersion);
        }

        /**
         * Used for version 1 tables, which hold only ssid, timestamp, dirId and systime. Each row
         * is copied with connectionstatus=1, rtnstatus=0, display=1, active=1 and credstatus=-1.
         * Bssid, location and the other integer columns are left to their defaults.
         */
        private void migrateFromVersion1(SQLiteDatabase db)
        {

            OmLogger.info(TAG, "Migarting from version 1");
            try {
                // Moving the old table aside frees the name for onCreate. A failure here is only
                // logged, and the steps below still run.
                db.execSQL("alter table " + RECENT_CONNECTIONS_TABLE + " rename to " + RECENT_CONNECTIONS_TABLE + "_bk");
            } catch (SQLiteException sqle) {
                OmLogger.error(TAG, sqle.getMessage());
            }

            onCreate(db);

            String sql;

            try {
                // Builds "insert into recent_connections
                // (ssid,timestamp,dirId,systime,connectionstatus,rtnstatus,display,active,credstatus)
                // select ssid,timestamp,dirId,systime,1,0,1,1, -1 from recent_connections_bk". The
                // literals line up in order with connectionstatus, rtnstatus, display, active and
                // credstatus.
                sql = String.format("insert into %s ( %s,%s,%s,%s,%s,%s ,%s,%s,%s)"
                        + " select %s,%s,%s,%s,1,0,1,1, %s from %s",
                        RECENT_CONNECTIONS_TABLE,
                        columnNames[0],
                        columnNames[1],
                        columnNames[2],
                        columnNames[3],
                        columnNames[5],
                        columnNames[7],
                        columnNames[12],
                        columnNames[13],
                        columnNames[14],
                        columnNames[0],
                        columnNames[1],
                        columnNames[2],
                        columnNames[3],
                        DEFAULT_CRED_STATUS_VALUE,
                        RECENT_CONNECTIONS_TABLE + "_bk");


                db.execSQL(sql);
                // The backup table is dropped only after the copy succeeds. If the copy throws,
                // the drop is skipped and the _bk table stays in place.
                sql = "drop table " + RECENT_CONNECTIONS_TABLE + "_bk";
                db.execSQL(sql);
            } catch (SQLiteException sqle) {
                OmLogger.error(TAG, sqle.getMessage());
            }
        }

        /**
         * Used for version 2 tables, which already have id plus the first fourteen columns in
         * current order. Only credstatus is missing, so each row is copied whole and -1 is
         * appended.
         */
        private void migrateFromVersion2(SQLiteDatabase db)
        {
            OmLogger.info(TAG, "Migarting from version 2");
            try {
                db.execSQL("alter table " + RECENT_CONNECTIONS_TABLE + " rename to " + RECENT_CONNECTIONS_TABLE + "_bk");
            } catch (SQLiteException sqle) {
                OmLogger.error(TAG, sqle.getMessage());
            }

            onCreate(db);

            String sql;
            try {
                // Relies on select * from the backup producing exactly the new table's columns
                // minus the last one, in the same order. A backup with a different column count
                // would make this insert throw, and the throw is only logged.
                sql = String.format("insert into %s select *, %s from %s",
                        RECENT_CONNECTIONS_TABLE,
                        DEFAULT_CRED_STATUS_VALUE, RECENT_CONNECTIONS_TABLE + "_bk");

                db.execSQL(sql);
                sql = "drop table " + RECENT_CONNECTIONS_TABLE + "_bk";
                db.execSQL(sql);
            } catch (SQLiteException sqle) {

                OmLogger.error(TAG, sqle.getMessage());

            }
        }

        /**
         * Creates the table from RECENT_CONNECTIONS_TABLE_CREATE_STR. It is also called by both
         * migrations and by the drop path after the old table is gone. A failure, for example when
         * the table already exists, is logged rather than thrown.
         */
        @Override
        public void onCreate(SQLiteDatabase db)
        {
            String createRecentConnectionTableStr = RECENT_CONNECTIONS_TABLE_CREATE_STR;

            OmLogger.info(TAG, "Creating Table ", RECENT_CONNECTIONS_TABLE);
            try {
                db.execSQL(createRecentConnectionTableStr);
            } catch (SQLiteException sqle) {
                OmLogger.error(TAG, sqle.getMessage());
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {
            // The switch is keyed on the installed version only. Version 1 and version 2 each go
            // straight to the current schema in one step. Any other old version falls to the
            // default branch, which drops the table and recreates it empty, so all stored history
            // is lost.
            switch (oldVersion) {
                case 1:
                    migrateFromVersion1(db);
                    break;
                case 2:
                    migrateFromVersion2(db);
                    break;
                default:
                    // drop
                    try {
                        db.execSQL("drop table " + RECENT_CONNECTIONS_TABLE);
                        onCreate(db);
                    } catch (SQLiteException sqle) {
                        OmLogger.error(TAG, sqle.getMessage());
                    }
            }

        }
    }

    /**
     * Private so that instances come only from getInstance. The database file is opened lazily by
     * the helper on the first getReadableDatabase or getWritableDatabase call.
     */
    private RecentConnectionHelper(Context context)
    {
        this.context = context;
        dbHelper = new RecentConnectionDbHelper(context, RECENT_CONNECTIONS_DB, null, SHWD_DB_VERSION);
    }

    /**
     * Synchronized so concurrent first calls build only one instance. The Context given on that
     * first call is kept for the life of the instance, and later arguments are ignored.
     */
    public static synchronized RecentConnectionHelper getInstance(Context context)
    {
        if (instance == null) {
            instance = new RecentConnectionHelper(context);
        }
        return instance;
    }

    /**
     * Runs select count(*) over the whole table, including hidden rows. It returns 0 when the
     * table is empty or when the query throws.
     */
    public int getRecordCount()
    {
        int numOfRecords = 0;
        Cursor cursor = null;
        try {
            cursor = dbHelper.getReadableDatabase().query(RECENT_CONNECTIONS_TABLE, new String[] { "count(*)" }, null, null,
                    null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    numOfRecords = cursor.getInt(0);
                }
                cursor.close();
            }
        } catch (SQLiteException sqle) {
            OmLogger.error(TAG, sqle.getMessage());
        }

        return numOfRecords;
    }

    /**
     * Hides rather than deletes. Every row with display=1 is set to display=0, so
     * getRecentConnections stops returning them, while getClientHistory, which does not filter on
     * display, still sees them. The count check skips the update on an empty table.
     */
    public void clear()
    {
        try {
            if(getRecordCount() > 0) {
                dbHelper.getWritableDatabase().execSQL("update " + RECENT_CONNECTIONS_TABLE + " "
                    + "set " + DISPLAY + "=0 where " + DISPLAY + "=1");
            }
        } catch(SQLiteException sqle) {
            OmLogger.error(TAG, sqle.getMessage());
        }
    }

    /*
     * Writes ssid, timestamp, dirId and systime of all records to recent_connections.txt
     * in the default external files directory; returns the number of records written.
     */
    public int dumpDb()
    {
        int retVal = 0;
        PrintWriter writer = null;
        Cursor cursor = null;
        try {           
            // When no external files directory is available, nothing is written and 0 is returned.
            String baseDir = StorageUtil.getDefaultExternalFilesDir(context);
            if (!StringUtil2.isNullOrEmpty(baseDir)) {
                String outputFile = baseDir + File.separator + "recent_connections.txt";
                // The file is opened with append=false, so each dump replaces the previous one.
                FileWriter fw = new FileWriter(outputFile, false);
                writer = new PrintWriter(fw);
                writer.println(SSID + "," + TIMESTAMP + "," + DIR_ID + "," + SYSTIME);

                // Queries all columnNames, but only indexes 0 to 3 (ssid, timestamp, dirId,
                // systime) are written, newest first.
                cursor = dbHelper.getReadableDatabase().query(RECENT_CONNECTIONS_TABLE, columnNames, null, null, null,
                        null, SYSTIME + " desc");
                while (cursor.moveToNext()) {
                    String line = String.format("%s,%s,%s,%d",
                            cursor.getString(0),
                            cursor.getString(1),
                            cursor.getString(2),
                            cursor.getLong(3));
                    writer.println(line);
                    retVal++;
                }

                // Closing here and again in finally is harmless. The finally block is what
                // releases the cursor and writer when a write or query throws partway through.
                cursor.close();
                writer.close();
            }
            
        } catch (SQLiteException sqle) {
            OmLogger.error(TAG, sqle.getMessage());
        } catch (IOException ioe) {
            ioe.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (writer != null) {
                writer.close();
            }
        }
        
        return retVal;
    }
    
    /**
     * Turns columnNames into a plain select list. Arrays.toString gives "[ssid, timestamp, ...,
     * credstatus]", and stripping the brackets leaves "ssid, timestamp, ..., credstatus" in
     * columnNames order, so cursor indexes match columnNames indexes.
     */
    private String columnList()
    {
        String retVal = Arrays.toString(columnNames);
        if (retVal.startsWith("[")) {
            retVal = retVal.replaceFirst("\\[", "");
        }
        if (retVal.endsWith("]")) {
            retVal = retVal.replaceFirst("\\]", "");
        }
        return retVal;
    }
    
    private String sqlTimeDaysAgo(int days)
    {
        return StringUtil2.getTimeSqlInUTC(millisDaysAgo(days));
    }
    
    /**
     * Subtracts in long arithmetic because millisPerDay is a long. For example, days=2 gives now
     * minus 172,800,000 ms.
     */
    private long millisDaysAgo(int days)
    {
        return (System.currentTimeMillis() - (millisPerDay * days));
    }
    
    /**
     * For example, hours=2160 (maxHistoryHours) gives now minus 7,776,000,000 ms. The product
     * exceeds the int range, which is why millisPerHour being a long matters.
     */
    private long millisHoursAgo(int hours)
    {
        return (System.currentTimeMillis() - (millisPerHour * hours));
    }
    
    /**
     * Trims the table in two stages: first by age, then by count. Despite its name, millisDaysAgo
     * holds the hour-based cutoff of maxHistoryHours (90 days).
     */
    public void purge(int maxRecords)
    {
        int recordCount = 0, recordCountAfter;
        long millisDaysAgo;
        String sql;
        Cursor cursor = null;
        
        // The cache is emptied first so that no cached list keeps returning rows the deletes below
        // remove.
        synchronized(clientCache)
        {
            clientCache.clear();
        }        
        
        millisDaysAgo = millisHoursAgo(maxHistoryHours);
        OmLogger.info(TAG, String.format("Purging records older than timestamp %s", StringUtil2.getTimeSqlInUTC(millisDaysAgo)));
        try {
            // systime is stored as epoch milliseconds, so a plain numeric comparison against the
            // cutoff removes every older row. The vacuum afterwards compacts the file.
            sql = "delete from " + RECENT_CONNECTIONS_TABLE + " where " + SYSTIME + " < " + Long.toString(millisDaysAgo);
            dbHelper.getWritableDatabase().execSQL(sql);
            dbHelper.getWritableDatabase().execSQL("vacuum");
                        
        } catch(Exception sqle) {
            OmLogger.error(TAG, sqle.getMessage());
        }
        
        recordCount = getRecordCount();
        
        // only purge the oldest continuous records if record count still exceeds maxRecords
        if (recordCount > maxRecords) {
            String[] columns = { SYSTIME };
            // Fetches the systimes of the newest maxRecords rows. The last row of that result is
            // the oldest time that should survive.
            cursor = dbHelper.getReadableDatabase().query(false, RECENT_CONNECTIONS_TABLE, columns, null, null, null, null,
                    SYSTIME + " desc", Integer.toString(maxRecords));
            if (cursor != null && cursor.moveToLast()) {
                millisDaysAgo = cursor.getLong(0);
                try {
                    // Deletes strictly older rows, so rows tied with the boundary time all stay.
                    // For example, with maxRecords=3 and systimes 50,40,30,30,20, the limited
                    // query yields 50,40,30, the boundary is 30, only 20 is deleted, and 4 rows
                    // remain.
                    sql = "delete from " + RECENT_CONNECTIONS_TABLE + " where " + SYSTIME + " < " + Long.toString(millisDaysAgo);
                    dbHelper.getWritableDatabase().execSQL(sql);
                    dbHelper.getWritableDatabase().execSQL("vacuum");

                } catch(Exception sqle) {
                    OmLogger.error(TAG, sqle.getMessage());
                }   finally{
                    	if(cursor != null){
                    		cursor.close();
                    	}
                    }
                
                recordCountAfter = getRecordCount();
                OmLogger.info(TAG, String.format("purge: records before/after %d/%d", recordCount, recordCountAfter));
            } else {
                if (cursor != null) {
                    cursor.close();
                }
                OmLogger.error(TAG, "Unable to purge records");
            }
        } else {
            OmLogger.info(TAG, String.format("%d entries, skipping purge", recordCount));
        }
    }
    

    /**
     * Both products (86,400,000 and 3,600,000) fit in an int before widening to long. Storing them
     * as long makes every later multiplication by a day or hour count run in long arithmetic.
     */
    private static final long millisPerDay = (86400*1000), // 24 hours per day, 3600 seconds per hour, 1000 msec per second
                       millisPerHour = (3600 * 1000);
        
    // max rolling period of recent connection history in hours (90 days)
    private final int maxHistoryHours = (90 * 24);
    
    /**
     * Index order is relied on everywhere. The migrations pick columns by index, insertRecord
     * binds parameters 1 to 15 in this order, and cursor reads in dumpDb, getRecentConnections and
     * getClientHistory use these positions through the query projection or columnList.
     */
    private static final String[] columnNames = {
        SSID,   // 0
        TIMESTAMP,
        DIR_ID,
        SYSTIME,
        BSSID,  // 4
        CONNECTION_STATUS,
        CONNECTION_STATUS_CODE, // 6
        RTN_STATUS,
        LATITUDE,   // 8
        LONGITUDE,
        CONNECT_MODE,   // 10
        REQUIRE_AUTH,
        DISPLAY,    // 12
        ACTIVE,
        CRED_STATUS // 14
    };
    
    /**
     * Synchronized on the instance, so two callers never bind the shared insertStatement at the
     * same time. getClientHistory holds the same lock. The displayFlag value is stored in both the
     * display and active columns.
     */
    public synchronized void recordRecentConnection(ConnectionRecord profile, int displayFlag)
    {
        insertRecord(profile, displayFlag);
    }

    /**
     * Caches the record, then inserts it through the shared compiled statement. It returns true
     * only when executeInsert reports a row id other than -1. Any exception is logged and results
     * in false.
     */
    private boolean insertRecord(ConnectionRecord cntRec, int displayFlag)
    {
        boolean retVal = false;
        String sql;
        long nmsg;

        // The record is cached before the insert and stays cached even if the insert fails. It is
        // only appended, when authenticated, to a list already cached for its ssid.
        cacheConnection(cntRec);
        try {
            if (insertStatement == null) {                
                sql = String.format("insert into %s (%s,%s,%s ,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s) values" +
                        "(?,?,?,?, ?,?,?,?, ?,?,?,?" +
                        " ,?,?,?)", 
                        RECENT_CONNECTIONS_TABLE,
                        columnNames[0], // ssid
                        columnNames[1], // timestamp
                        columnNames[2], // dirId
                        columnNames[3], // systime

                        columnNames[4], // bssid
                        columnNames[5], // connectionstatus
                        columnNames[6], // connectionstatuscode
                        columnNames[7], // rtnstatus
                        
                        columnNames[8],  // latitude
                        columnNames[9],  // longitude
                        columnNames[10], // connect_mode
                        columnNames[11], // require_auth
                        
                        columnNames[12], // display
                        columnNames[13], // active
                        columnNames[14]  // credstatus
                        );
                insertStatement = dbHelper.getWritableDatabase().compileStatement(sql);
            }
            // Null strings are stored as empty strings, so later reads see "" rather than NULL for
            // ssid, timestamp, dirId and bssid.
            insertStatement.bindString(1, StringUtil2.null2Empty(cntRec.getSsid()));
            insertStatement.bindString(2, StringUtil2.null2Empty(cntRec.getTimeStamp()));
            insertStatement.bindString(3, StringUtil2.null2Empty(cntRec.getDirId()));
            insertStatement.bindLong(4, cntRec.getSysTime());

            // bssid
            insertStatement.bindString(5, StringUtil2.null2Empty(cntRec.getBssid()));
            insertStatement.bindLong(6, cntRec.getConnectionStatus());
            insertStatement.bindLong(7, cntRec.getConnectionStatusCode());
            insertStatement.bindDouble(8, cntRec.getRtnStatus());
            
            insertStatement.bindDouble(9, cntRec.getLatitude());      // latitude
            insertStatement.bindDouble(10, cntRec.getLongitude());    // longitude
            insertStatement.bindLong(11, cntRec.getConnect_mode());   // connect_mode
            insertStatement.bindLong(12, cntRec.getRequreAuth());     // require_auth
            
            // Parameters 13 and 14 are display and active, and both receive displayFlag.
            insertStatement.bindLong(13, displayFlag);
            insertStatement.bindLong(14, displayFlag);
            insertStatement.bindLong(15, cntRec.getCredStatus());           
            nmsg = insertStatement.executeInsert();
            OmLogger.info(TAG, "inserted client connection history record :", nmsg, 
                    ",ssid:", StringUtil2.null2Empty(cntRec.getSsid()),
                    ",BSSID:", StringUtil2.null2Empty(cntRec.getBssid()));			
            if (nmsg != -1) {
                retVal = true;
            }
        } catch (SQLiteException sqle) {
        	OmLogger.error(TAG, sqle.getMessage());
        } catch (Exception e) {
        	OmLogger.error(TAG, e.getMessage());
        }
        return retVal;
    }
    
    /**
     * Returns at most RECENT_CONNECTIONS_SIZE records that have connectionstatus=1 and display=1,
     * newest first. It returns an empty Vector when none match or the query throws.
     */
    public Vector<ConnectionRecord> getRecentConnections()
    {
        Vector<ConnectionRecord> retVal;
        String selection = String.format("%s=%d and %s=%d", CONNECTION_STATUS, 1, DISPLAY, 1);
        
        retVal = new Vector<ConnectionRecord>(RECENT_CONNECTIONS_SIZE);
        try {
            // The distinct flag applies to all fifteen selected columns. Two rows with the same
            // ssid but different bssid or time both come back, so the list can repeat an ssid.
            Cursor c = dbHelper.getReadableDatabase().query(true, RECENT_CONNECTIONS_TABLE, 
                    columnNames, selection, null, null, null, SYSTIME + " desc", null);                        
            String ssid, dirId, timeStamp;
            
            if (c != null) {            
                for (int i = 0; c.moveToNext() && i < RECENT_CONNECTIONS_SIZE; i++) {                    
                    ssid = c.getString(0);
                    timeStamp = c.getString(1);
                    dirId = c.getString(2);
                    
                    // Only ssid, timestamp and dirId are carried into the result. The remaining
                    // columns are read by the query but dropped here.
                    retVal.add(new ConnectionRecord(ssid, timeStamp, dirId));
                }
                c.close();
            }
        } catch (SQLiteException sqle) {
            OmLogger.error(TAG, sqle.getMessage());
        }
        
        return retVal;
    }
    
    /**
     * Maps an SSID to the authenticated history records already loaded for it. Every access goes
     * through synchronized(clientCache), and getClientHistory also holds the instance lock.
     */
    private HashMap<String, List<ConnectionRecord>> clientCache = new HashMap<String, List<ConnectionRecord>>();       
    /**
     * Updated only by evictIfNeeded when it clears the map. The clear in purge leaves this time
     * unchanged.
     */
    private long lastCacheReset = System.currentTimeMillis();
    private final long maxCacheDuration = 7200000; // 7200000msec == 2 hours
    private final int maxCacheSize = 200;
    
    /**
     * True once more than maxCacheDuration ms have passed since the last eviction-driven clear.
     */
    private boolean isCacheExpired()
    {
        return ((System.currentTimeMillis() - lastCacheReset) > maxCacheDuration);
    }
    
    /**
     * Callers must already hold the clientCache lock. It counts records across all lists, not
     * SSIDs, and clears the whole map at once. For example, ten SSIDs holding 20 records each
     * reach 200 and trigger a clear, as does any access more than two hours after the last reset.
     */
    private void evictIfNeeded()
    {        
        int totalEntries = 0;        
        List<ConnectionRecord> tmpList = null;
        
        for (Iterator<List<ConnectionRecord>> iterator = clientCache.values().iterator(); iterator.hasNext();) {
            tmpList = iterator.next();
            totalEntries += tmpList.size();         
        }

        if (totalEntries >= maxCacheSize || isCacheExpired()) {
            lastCacheReset = System.currentTimeMillis();
            clientCache.clear();
        }        
    }
    
    /**
     * Appends to an existing list only when entries is non-null and non-empty. Otherwise it stores
     * entries under ssid, so an empty result from a database miss is kept and later counts as a
     * cache hit.
     */
    private void addToCache(String ssid, List<ConnectionRecord> entries)
    {
        synchronized (clientCache) {
            evictIfNeeded();            
            List<ConnectionRecord> list = clientCache.get(ssid);
            if (list != null && entries !=null && entries.size() > 0) {
                list.addAll(entries);
            } else {
                clientCache.put(ssid, entries);
            }
        }
    }
    
    /**
     * Runs before the database insert in insertRecord. The require_auth check mirrors the
     * require_auth=1 filter of the history query, so the cached list holds the same kind of rows a
     * fresh query would return.
     */
    private void cacheConnection(ConnectionRecord conn)
    {
        synchronized (clientCache) {
            evictIfNeeded();
            List<ConnectionRecord> list = clientCache.get(conn.getSsid());
            if (list != null && conn.getRequreAuth() == 1) {
                list.add(conn);
            }
        }
    }
    
    /**
     * Returns null when ssid has no cache entry, and that null is what makes getClientHistory
     * query the database. A non-empty list is copied and filtered. An empty cached list is
     * returned as stored.
     */
    private List<ConnectionRecord> fetchCachedEntries(String ssid, List<String> bssids, long sinceMillis)
    {
        List<ConnectionRecord> list = null;
        synchronized (clientCache) {
            list = clientCache.get(ssid);
            if (list != null && list.size() > 0) {
                list = new ArrayList<ConnectionRecord>(list);
                // remove entries older than sinceMillis or of non-supplied BSSIDs

                for (Iterator<ConnectionRecord> iterator = list.iterator(); iterator.hasNext();) {
                    ConnectionRecord rec = iterator.next();
                    // Filtering happens on a copy, so the cached list keeps rejected entries for
                    // later calls with wider BSSID sets or longer periods. bssids must be
                    // non-null whenever the ssid has a non-empty list.
                    if (rec.getSysTime() < sinceMillis || !bssids.contains(rec.getBssid())) {
                        iterator.remove();
                    }
                }

            }          
        }
        return list;
    }
    
    /*
     * Return list of authenticated client connection history records taken within the given
     * number of hours from present (maxHistoryHours when 0). Results are cached and may be
     * evicted by size or age.
     */
    public synchronized List<ConnectionRecord> getClientHistory(String ssid, List<String> bssidList, int hours)
    {
        long millisHoursAgo;
        if (hours == 0) {
            // use default max
            hours = maxHistoryHours;
        }
        millisHoursAgo = millisHoursAgo(hours);
        List<ConnectionRecord> clientHistory = fetchCachedEntries(ssid, bssidList, millisHoursAgo);
        // cache miss
        if (clientHistory == null) {
            clientHistory = new ArrayList<ConnectionRecord>();
            Cursor cursor = null;
            String escapedSSID = DatabaseUtils.sqlEscapeString(ssid);

            // Each BSSID is escaped as an SQL string literal. For example, ["aa","bb"] becomes
            // "('aa','bb')", with the comma omitted after the last item.
            StringBuilder bssidInValue = new StringBuilder();
            bssidInValue.append("(");
            for (int j=1; j <= bssidList.size(); j++) {
                bssidInValue.append(DatabaseUtils.sqlEscapeString(String.valueOf(bssidList.get(j-1))));
                // omit trailing comma on last entry
                if (j != bssidList.size())
                    bssidInValue.append(",");
            }
            bssidInValue.append(")");

            // The query selects columnList, so cursor indexes follow columnNames: 0 ssid, 2 dirId,
            // 3 systime, 4 bssid, 5 to 7 status columns, 8 and 9 location, 10 connect_mode, 11
            // require_auth, and 14 credstatus.
            String query = "select distinct " + columnList() 
            + " from " + RECENT_CONNECTIONS_TABLE
            + " where ssid = " + escapedSSID + " and bssid in " + bssidInValue.toString() + " and " + SYSTIME + " >= " + millisHoursAgo
            // make sure query only returns authenticated records
            + " and " + REQUIRE_AUTH + "=1 order by " + SYSTIME + " desc";

            try {
                cursor = dbHelper.getReadableDatabase().rawQuery(query, null);
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        long timeMillis = cursor.getLong(3);
                        // The timestamp handed to the record is rebuilt from systime in UTC
                        // instead of being read from the stored timestamp column.
                        String sqlTime = StringUtil2.getTimeSqlInUTC(timeMillis);
                        clientHistory.add(new ConnectionRecord(cursor.getString(0), // ssid
                                        sqlTime,
                                        cursor.getString(2),   // dirID
                                        cursor.getString(4),   // bssid
                                        cursor.getInt(5),   // conn_status
                                        cursor.getInt(6),   // conn_status_code
                                        cursor.getDouble(8), // latitude
                                        cursor.getDouble(9), // longitude
                                        cursor.getInt(10),  // Connect_mode
                                        cursor.getInt(11),  // require_auth,
                                        cursor.getInt(7),   // rtn status
                                        cursor.getInt(14),  // credstatus,
                                        timeMillis));
                    }
                    cursor.close();
                }
            } catch (SQLiteException sqle ) {
                OmLogger.error(TAG, sqle.getMessage());
            }
            // The result is cached even when empty or after a failed query, and then returned.
            // Until the next eviction or purge, calls for this ssid are served from the cache and
            // filtered by their own bssidList and cutoff.
            addToCache(ssid, clientHistory);
        }
        return clientHistory;
    }
    
   
}
