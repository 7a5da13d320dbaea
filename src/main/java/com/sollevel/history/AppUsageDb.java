package com.sollevel.history;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.sollevel.usage.AppUsage2;
import com.sollevel.usage.BillingUtils;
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Traffic per app and date, kept in app_usage.db. The running processes' cumulative counters are
 * compared with their earlier readings by updateCounters; the difference is added up in memory
 * and written as rows of its date at each time boundary.
 */
public class AppUsageDb
{
    private static final String TAG = "OM.AppUsageDb";
    private static final String DB_NAME = "app_usage.db";
    private static final String TABLE = "app_usage";
    private static final String DUMP_FILE = "app_usage.txt";
    private static final String[] COLUMNS = {"date", "app_name", "process", "tx", "rx"};

    private static AppUsageDb instance;

    private final Context context;
    private final SQLiteOpenHelper helper;

    /** last cumulative reading per process: {tx, rx} */
    private final Map<String, long[]> lastCounters = new HashMap<>();
    /** traffic since the last boundary per process */
    private final Map<String, AppUsage2> pending = new HashMap<>();

    private AppUsageDb(Context context)
    {
        this.context = context;
        helper = openHelper(context, DB_NAME, TABLE, "date text, app_name text, process text, tx integer, rx integer");
    }

    /**
     * The database of one usage table (here and in NetworkUsageDb): an id column, then the given columns.
     */
    static SQLiteOpenHelper openHelper(Context context, String dbName, final String table, final String columns)
    {
        return new SQLiteOpenHelper(context, dbName, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db)
            {
                db.execSQL("create table " + table + " (id integer primary key autoincrement, " + columns + ")");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
            {
                db.execSQL("drop table if exists " + table);
                onCreate(db);
            }
        };
    }

    public static synchronized AppUsageDb getInstance(Context context)
    {
        if (instance == null) {
            instance = new AppUsageDb(context);
        }
        return instance;
    }

    /**
     * Adds each running process's traffic since its earlier reading. A process seen for the first
     * time only gives its first reading.
     */
    public synchronized void updateCounters(ArrayList<AppUsage2> running)
    {
        if (running == null) {
            return;
        }
        for (AppUsage2 app : running) {
            long[] last = lastCounters.get(app.getProcessName());
            if (last != null) {
                long tx = TrafficCounters.delta(app.getBytesTx(), last[0]);
                long rx = TrafficCounters.delta(app.getBytesRx(), last[1]);
                if (tx > 0 || rx > 0) {
                    AppUsage2 sum = pending.get(app.getProcessName());
                    if (sum == null) {
                        sum = new AppUsage2("", app.getAppName(), app.getProcessName(), app.getPid(), 0, 0);
                        pending.put(app.getProcessName(), sum);
                    }
                    sum.setBytesTx(sum.getBytesTx() + tx);
                    sum.setBytesRx(sum.getBytesRx() + rx);
                }
            }
            lastCounters.put(app.getProcessName(), new long[] {app.getBytesTx(), app.getBytesRx()});
        }
    }

    /**
     * Writes the traffic added up so far as rows of the given date and starts counting anew. The
     * given list is the latest reading of the running processes.
     */
    public synchronized void handleTimeBoundary(String date, ArrayList<AppUsage2> running)
    {
        updateCounters(running);
        try {
            SQLiteDatabase db = helper.getWritableDatabase();
            for (AppUsage2 app : pending.values()) {
                insert(db, date, app.getAppName(), app.getProcessName(), app.getBytesTx(), app.getBytesRx());
            }
            pending.clear();
        } catch (SQLiteException e) {
            OmLogger.error(TAG, e.getMessage());
        }
        if (running != null) {
            for (AppUsage2 app : running) {
                lastCounters.put(app.getProcessName(), new long[] {app.getBytesTx(), app.getBytesRx()});
            }
        }
    }

    private static void insert(SQLiteDatabase db, String date, String appName, String process, long tx, long rx)
    {
        ContentValues values = new ContentValues();
        values.put("date", date);
        values.put("app_name", appName);
        values.put("process", process);
        values.put("tx", tx);
        values.put("rx", rx);
        db.insert(TABLE, null, values);
    }

    /**
     * Traffic per app from the start date to the end date, both included.
     */
    public ArrayList<AppUsage2> getAppUsage(String startDate, String endDate)
    {
        ArrayList<AppUsage2> apps = new ArrayList<>();
        try {
            Cursor cursor = helper.getReadableDatabase().rawQuery("select app_name, process, sum(tx), sum(rx) from "
                    + TABLE + " where date >= ? and date <= ? group by app_name, process",
                    new String[] {startDate, endDate});
            while (cursor.moveToNext()) {
                apps.add(new AppUsage2("", cursor.getString(0), cursor.getString(1), 0, cursor.getLong(2),
                        cursor.getLong(3)));
            }
            cursor.close();
        } catch (SQLiteException e) {
            OmLogger.error(TAG, e.getMessage());
        }
        return apps;
    }

    /**
     * Merges the rows of each date before the given one into one row per app.
     */
    public synchronized void consolidate(String beforeDate)
    {
        SQLiteDatabase db = helper.getWritableDatabase();
        db.beginTransaction();
        try {
            Cursor cursor = db.rawQuery("select date, app_name, process, sum(tx), sum(rx), count(*) from " + TABLE
                    + " where date < ? group by date, app_name, process", new String[] {beforeDate});
            while (cursor.moveToNext()) {
                if (cursor.getInt(5) > 1) {
                    db.delete(TABLE, "date = ? and app_name = ? and process = ?",
                            new String[] {cursor.getString(0), cursor.getString(1), cursor.getString(2)});
                    insert(db, cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getLong(3),
                            cursor.getLong(4));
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
        helper.getWritableDatabase().delete(TABLE, "date < ?", new String[] {BillingUtils.getDateString(days)});
    }

    public synchronized void delete()
    {
        try {
            helper.getWritableDatabase().delete(TABLE, null, null);
            pending.clear();
        } catch (SQLiteException e) {
            OmLogger.error(TAG, e.getMessage());
        }
    }

    /**
     * Writes every row (date,app_name,process,tx,rx) to app_usage.txt in the external files
     * directory; returns the number of rows written.
     */
    public synchronized int dumpDb()
    {
        return dumpTable(context, helper, TABLE, DUMP_FILE, COLUMNS, TAG);
    }

    /**
     * Adds the rows of app_usage.txt (as written by dumpDb) to the database; returns the number of
     * rows read.
     */
    public synchronized int importDb()
    {
        return importTable(context, helper, TABLE, DUMP_FILE, COLUMNS, TAG);
    }

    /** The dump file in the external files directory; null without that directory. */
    private static File dumpFile(Context context, String file)
    {
        String baseDir = StorageUtil.getDefaultExternalFilesDir(context);
        return StringUtil2.isNullOrEmpty(baseDir) ? null : new File(baseDir, file);
    }

    /**
     * Writes every row of a usage table (the given columns, a header line first) to the file in the external
     * files directory; returns the number of rows written.
     */
    static int dumpTable(Context context, SQLiteOpenHelper helper, String table, String file, String[] columns,
            String tag)
    {
        int count = 0;
        File dump = dumpFile(context, file);
        if (dump == null) {
            return 0;
        }
        try (PrintWriter writer = new PrintWriter(new FileWriter(dump, false))) {
            writer.println(TextUtils.join(",", columns));
            Cursor cursor = helper.getReadableDatabase().query(table, columns, null, null, null, null, "date");
            String[] row = new String[columns.length];
            while (cursor.moveToNext()) {
                for (int i = 0; i < row.length; i++) {
                    row[i] = cursor.getString(i);
                }
                writer.println(TextUtils.join(",", row));
                count++;
            }
            cursor.close();
        } catch (IOException | SQLiteException e) {
            OmLogger.error(tag, e.getMessage());
        }
        return count;
    }

    /**
     * Adds the rows of the file (as written by dumpTable; the last two columns are the tx and rx counts) to the
     * usage table; returns the number of rows read.
     */
    static int importTable(Context context, SQLiteOpenHelper helper, String table, String file, String[] columns,
            String tag)
    {
        int count = 0;
        File dump = dumpFile(context, file);
        if (dump == null || !dump.exists()) {
            return 0;
        }
        try (BufferedReader reader = new BufferedReader(new FileReader(dump))) {
            SQLiteDatabase db = helper.getWritableDatabase();
            String line = reader.readLine();
            while ((line = reader.readLine()) != null) {
                String[] fields = line.split(",");
                if (fields.length == columns.length) {
                    ContentValues values = new ContentValues();
                    for (int i = 0; i < fields.length - 2; i++) {
                        values.put(columns[i], fields[i]);
                    }
                    values.put("tx", Long.parseLong(fields[fields.length - 2]));
                    values.put("rx", Long.parseLong(fields[fields.length - 1]));
                    db.insert(table, null, values);
                    count++;
                }
            }
        } catch (IOException | NumberFormatException | SQLiteException e) {
            OmLogger.error(tag, e.getMessage());
        }
        return count;
    }
}
