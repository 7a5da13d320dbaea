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
import com.sollevel.util.StorageUtil;
import com.sollevel.util.StringUtil2;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Locale;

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
        helper = new SQLiteOpenHelper(context, DB_NAME, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db)
            {
                db.execSQL("create table " + TABLE
                        + " (id integer primary key autoincrement, date text, network text, tx integer, rx integer)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
            {
                db.execSQL("drop table if exists " + TABLE);
                onCreate(db);
            }
        };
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

    private static long delta(long current, long previous)
    {
        // A counter below the baseline was reset by a restart, so all of it is new.
        return (current >= previous) ? current - previous : current;
    }

    /**
     * Adds the traffic counted since the baseline of each given network (null for a network that
     * is not active) and moves the baseline on. Without a baseline the first reading becomes it.
     */
    public synchronized void updateCounters(TrafficCounters wifiCounters, TrafficCounters mobileCounters)
    {
        if (wifiCounters != null) {
            if (lastWifiTx >= 0) {
                pendingWifiTx += delta(wifiCounters.getWifiTx(), lastWifiTx);
                pendingWifiRx += delta(wifiCounters.getWifiRx(), lastWifiRx);
            }
            setLastWifiCounters(wifiCounters);
        }
        if (mobileCounters != null) {
            if (lastMdsTx >= 0) {
                pendingMdsTx += delta(mobileCounters.getMobileTx(), lastMdsTx);
                pendingMdsRx += delta(mobileCounters.getMobileRx(), lastMdsRx);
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
        int count = 0;
        String baseDir = StorageUtil.getDefaultExternalFilesDir(context);
        if (StringUtil2.isNullOrEmpty(baseDir)) {
            return 0;
        }
        try (PrintWriter writer = new PrintWriter(new FileWriter(baseDir + File.separator + DUMP_FILE, false))) {
            writer.println("date,network,tx,rx");
            Cursor cursor = helper.getReadableDatabase().query(TABLE, new String[] {"date", "network", "tx", "rx"},
                    null, null, null, null, "date");
            while (cursor.moveToNext()) {
                writer.println(String.format(Locale.US, "%s,%s,%d,%d", cursor.getString(0), cursor.getString(1),
                        cursor.getLong(2), cursor.getLong(3)));
                count++;
            }
            cursor.close();
        } catch (IOException | SQLiteException e) {
            OmLogger.error(TAG, e.getMessage());
        }
        return count;
    }

    /**
     * Adds the rows of network_usage.txt (as written by dumpDb) to the database; returns the
     * number of rows read.
     */
    public synchronized int importDb()
    {
        int count = 0;
        String baseDir = StorageUtil.getDefaultExternalFilesDir(context);
        if (StringUtil2.isNullOrEmpty(baseDir)) {
            return 0;
        }
        File file = new File(baseDir, DUMP_FILE);
        if (!file.exists()) {
            return 0;
        }
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            SQLiteDatabase db = helper.getWritableDatabase();
            String line = reader.readLine();
            while ((line = reader.readLine()) != null) {
                String[] fields = line.split(",");
                if (fields.length == 4) {
                    insert(db, fields[0], fields[1], Long.parseLong(fields[2]), Long.parseLong(fields[3]));
                    count++;
                }
            }
        } catch (IOException | NumberFormatException | SQLiteException e) {
            OmLogger.error(TAG, e.getMessage());
        }
        return count;
    }
}
