package com.sollevel.history;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.sollevel.usage.BillingUtils;
import com.sollevel.usage.ConnectionLocation;
import com.sollevel.usage.TrafficCounters;
import com.sollevel.util.OmLogger;


/**
 * Wi-Fi ("WiFi") and mobile ("MDS") traffic per date, kept in network_usage.db. Traffic since
 * the last baseline (OS counters at a network change) is added up in memory by updateCounters
 * and written as a row for its date at each time boundary; consolidate() merges a date's rows.
 */
public class NetworkUsageDb
{
    private static final String TAG = "OM.NetworkUsageDb";
    private static final String DB_NAME = "network_usage.db";
    private static final String TABLE = "network_usage";
    private static final String DUMP_FILE = "network_usage.txt";
    private static final String[] COLUMNS = {"date", "network", "tx", "rx"};
    static final String WIFI = "WiFi";
    static final String MDS = "MDS";

    private static NetworkUsageDb instance;

    private final Context context;
    private final SQLiteOpenHelper helper;

    private long lastWifiTx = -1;
    private long lastWifiRx = -1;
    private long lastMdsTx = -1;
    private long lastMdsRx = -1;
    private long pendingWifiTx;
    private long pendingWifiRx;
    private long pendingMdsTx;
    private long pendingMdsRx;

    private NetworkUsageDb(Context context)
    {
        this.context = context;
        helper = AppUsageDb.openHelper(context, DB_NAME, TABLE, "date text, network text, tx integer, rx integer");
    }

    public static synchronized NetworkUsageDb getInstance(Context context)
    {
        if (instance == null) {
            instance = new NetworkUsageDb(context);
        }
        return instance;
    }

    public synchronized void setLastWifiCounters(TrafficCounters counters)
    {
        lastWifiTx = counters.getWifiTx();
        lastWifiRx = counters.getWifiRx();
    }

    public synchronized void setLastMdsCounters(TrafficCounters counters)
    {
        lastMdsTx = counters.getMobileTx();
        lastMdsRx = counters.getMobileRx();
    }

    /**
     * Adds the traffic counted since the baseline of each given network (null for a network that
     * is not active) and moves the baseline on. Without a baseline the first reading becomes it.
     */
    public synchronized void updateCounters(TrafficCounters wifiCounters, TrafficCounters mobileCounters)
    {
        if (wifiCounters != null) {
            if (lastWifiTx >= 0) {
                pendingWifiTx += TrafficCounters.delta(wifiCounters.getWifiTx(), lastWifiTx);
                pendingWifiRx += TrafficCounters.delta(wifiCounters.getWifiRx(), lastWifiRx);
            }
            setLastWifiCounters(wifiCounters);
        }
        if (mobileCounters != null) {
            if (lastMdsTx >= 0) {
                pendingMdsTx += TrafficCounters.delta(mobileCounters.getMobileTx(), lastMdsTx);
                pendingMdsRx += TrafficCounters.delta(mobileCounters.getMobileRx(), lastMdsRx);
            }
            setLastMdsCounters(mobileCounters);
        }
    }

    /**
     * Writes the traffic added up so far as rows of the given date and starts counting anew.
     */
    public synchronized void handleTimeBoundary(String date)
    {
        try {
            SQLiteDatabase db = helper.getWritableDatabase();
            if (pendingWifiTx > 0 || pendingWifiRx > 0) {
                insert(db, date, WIFI, pendingWifiTx, pendingWifiRx);
            }
            if (pendingMdsTx > 0 || pendingMdsRx > 0) {
                insert(db, date, MDS, pendingMdsTx, pendingMdsRx);
            }
            pendingWifiTx = pendingWifiRx = pendingMdsTx = pendingMdsRx = 0;
        } catch (SQLiteException e) {
            OmLogger.error(TAG, e.getMessage());
        }
    }

    private static void insert(SQLiteDatabase db, String date, String network, long tx, long rx)
    {
        ContentValues values = new ContentValues();
        values.put("date", date);
        values.put("network", network);
        values.put("tx", tx);
        values.put("rx", rx);
        db.insert(TABLE, null, values);
    }

    private ConnectionLocation sum(String where, String[] args, String start, String end)
    {
        long tx = 0;
        long rx = 0;
        try {
            Cursor cursor = helper.getReadableDatabase().rawQuery(
                    "select sum(tx), sum(rx) from " + TABLE + " where " + where, args);
            if (cursor.moveToFirst()) {
                tx = cursor.getLong(0);
                rx = cursor.getLong(1);
            }
            cursor.close();
        } catch (SQLiteException e) {
            OmLogger.error(TAG, e.getMessage());
        }
        return new ConnectionLocation(start, end, tx, rx);
    }

    /**
     * Traffic of the network type from the start date to the end date, both included.
     */
    public ConnectionLocation getNetworkUsage(String startDate, String endDate, String networkType)
    {
        return sum("network = ? and date >= ? and date <= ?", new String[] {networkType, startDate, endDate},
                startDate, endDate);
    }

    /**
     * Traffic after the start date up to the end date included.
     */
    public ConnectionLocation getNetworkUsageIncludeEndOnly(String startDate, String endDate, String networkType)
    {
        return sum("network = ? and date > ? and date <= ?", new String[] {networkType, startDate, endDate},
                startDate, endDate);
    }

    /**
     * Traffic from the start date included up to the end date excluded.
     */
    public ConnectionLocation getNetworkUsageIncludeStartOnly(String startDate, String endDate, String networkType)
    {
        return sum("network = ? and date >= ? and date < ?", new String[] {networkType, startDate, endDate},
                startDate, endDate);
    }

    /**
     * Merges the rows of each date before the given one into one row per network.
     */
    public synchronized void consolidate(String beforeDate)
    {
        SQLiteDatabase db = helper.getWritableDatabase();
        db.beginTransaction();
        try {
            Cursor cursor = db.rawQuery("select date, network, sum(tx), sum(rx), count(*) from " + TABLE
                    + " where date < ? group by date, network", new String[] {beforeDate});
            while (cursor.moveToNext()) {
                if (cursor.getInt(4) > 1) {
                    db.delete(TABLE, "date = ? and network = ?", new String[] {cursor.getString(0), cursor.getString(1)});
                    insert(db, cursor.getString(0), cursor.getString(1), cursor.getLong(2), cursor.getLong(3));
                }
            }
            cursor.close();
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Removes the rows older than the given number of days.
     */
    public synchronized void purge(int days)
    {
        String oldest = BillingUtils.getDateString(days);
        helper.getWritableDatabase().delete(TABLE, "date < ?", new String[] {oldest});
    }

    public synchronized void delete()
    {
        try {
            helper.getWritableDatabase().delete(TABLE, null, null);
            pendingWifiTx = pendingWifiRx = pendingMdsTx = pendingMdsRx = 0;
        } catch (SQLiteException e) {
            OmLogger.error(TAG, e.getMessage());
        }
    }

    /**
     * Writes every row (date,network,tx,rx) to network_usage.txt in the external files directory;
     * returns the number of rows written.
     */
    public synchronized int dumpDb()
    {
        return AppUsageDb.dumpTable(context, helper, TABLE, DUMP_FILE, COLUMNS, TAG);
    }

    /**
     * Adds the rows of network_usage.txt (as written by dumpDb) to the database; returns the
     * number of rows read.
     */
    public synchronized int importDb()
    {
        return AppUsageDb.importTable(context, helper, TABLE, DUMP_FILE, COLUMNS, TAG);
    }
}
