/*
 * Keeps Wi-Fi blacklist rules in two SQLite files, blnwrk_a.db and blnwrk_b.db: one serves lookups
 * while the other is refilled, and a UserPreferences flag decides which is which. getInstance
 * opens the lookup file and getUpdateInstance opens the other.
 * loadBlacklistNetworkRecords(context) empties the update file and feeds each policy XML file
 * through a BlacklistPolicyParser built around it. swapInstances then closes both singletons and
 * flips the flag, so the next getInstance opens the freshly filled file. checkDbUpgrade forces the
 * lookup file open at startup and refills it in place when its table was just recreated.
 */
package com.sollevel.f.blacklist;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.sollevel.config.BlacklistPolicyParser;
import com.sollevel.config.CmPolicyConfig;
import com.sollevel.config.ConfigFileName;
import com.sollevel.config.ConfigManager;
import com.sollevel.config.UserPreferences;
import com.sollevel.util.OmLogger;
import com.sollevel.util.StringUtil2;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;

public class BlacklistNetworkDb
{
    private static final String logTag = "OM.ManualLoginNetworkHelper";
    private static BlacklistNetworkDb instance = null;
    private static BlacklistNetworkDb updateInstance = null;
    /**
     * Cached row count shared by every instance. A value of 0 means "not yet queried", so an empty
     * table is queried again on each getMLRecordCount call; swapInstances resets it.
     */
    private static int mlRecordCount = 0;
    private static Context context;
    private static Resources resources;

    /**
     * Compiled on the first insert and reused for every later row until close.
     */
    private SQLiteStatement insertStatement;
    private BlacklistDbHelper dbHelper;
    private String columnNames[] = { "ssid", "mac", "filterAction", "filter" };

    private static final ConfigFileName globalPolicyXmlName = new ConfigFileName("GlobalCMPolicy",
            "XML".toLowerCase(Locale.US));

    private static final ConfigFileName defaultPolicyXmlName = CmPolicyConfig.DEFAULT_POLICY_FILE;

    /**
     * SQLiteOpenHelper opens its file lazily, so onCreate and onUpgrade run on the first
     * getReadableDatabase or getWritableDatabase call, not in the constructor.
     */
    private static class BlacklistDbHelper extends SQLiteOpenHelper
    {
        /**
         * Set by onUpgrade so that checkDbUpgrade can tell, after forcing the file open, that the
         * table was recreated empty.
         */
        private boolean upgraded = false;

        public BlacklistDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version)
        {
            super(context, name, factory, version);
        }

        public boolean isUpgraded()
        {
            return upgraded;
        }

        @Override
        public void onCreate(SQLiteDatabase db)
        {
            String CREATE_TABLE_BLACKLIST_NETWORK = "create table blacklist_network (id integer primary key autoincrement, "
                    + " ssid text, " + " mac text, " + " filterAction text, " + " filter text" + ")";
            OmLogger.i(logTag, "onCreate");

            db.execSQL(CREATE_TABLE_BLACKLIST_NETWORK);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {
            OmLogger.i(logTag, String.format("onUpgrade from %d to %d", oldVersion, newVersion));

            // Any version change discards all rows, so the caller must reload them; checkDbUpgrade
            // does this when isUpgraded returns true.
            db.execSQL("drop table blacklist_network");
            onCreate(db);

            upgraded = true;
        }
    }

    /**
     * When isUpdate is false this opens the file the flag marks for lookups; when true it opens
     * the other file, which is the target of the next reload. Example: with isUsingBlacklistDbA
     * true, getInstance opens blnwrk_a.db and getUpdateInstance opens blnwrk_b.db.
     */
    private BlacklistNetworkDb(Context context, boolean isUpdate)
    {
        String lastDb;
        String currentDb;
        UserPreferences userPrefs = UserPreferences.getInstance(context);

        if (userPrefs.isUsingBlacklistDbA())
        {
            currentDb = "blnwrk_a.db";
            lastDb = "blnwrk_b.db";
        }
        else
        {
            currentDb = "blnwrk_b.db";
            lastDb = "blnwrk_a.db";
        }

        OmLogger.i(logTag, String.format("query=%s update=%s", currentDb, lastDb));

        String nwrkDbName = !isUpdate ? currentDb : lastDb;

        try
        {
            // version is only used for upgrading. If we do upgrade, we will
            // wipe out the table and reread all the entries into the database.
            // Do no try to handle upgrade to this.
            dbHelper = new BlacklistDbHelper(context, nwrkDbName, null, 1);
        }
        catch (Exception e)
        {
            OmLogger.w(logTag, e.getMessage());
        }
    }

    /**
     * Runs select count(*) on the table and returns 0 when the cursor has no row or SQLite throws,
     * which getMLRecordCount treats as "ask again next time".
     */
    private int queryRecordCount()
    {
        int nReturn = 0;
        String[] columns = new String[1];
        columns[0] = "count(*)";
        try
        {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            Cursor cursor = db.query("blacklist_network", columns, null, null,
                    null, null, null);
            if (cursor != null)
            {
                if (cursor.moveToFirst())
                {
                    nReturn = cursor.getInt(0);
                }
                cursor.close();

            }
        }
        catch (SQLiteException e)
        {
            OmLogger.e(logTag, e.getMessage());
        }

        return nReturn;
    }

    /**
     * SQLiteStatement.bindString rejects null, so insert stores missing values as empty strings;
     * select then treats an empty mac as matching any MAC.
     */
    private String nullToEmpty(String s)
    {
        return s == null ? "" : s;
    }

    /**
     * Looks for the global policy file among res/raw, res/xml and assets, then for the default
     * policy file in the same places. If neither is found, nothing is parsed and no rows are
     * added. An IOException from parsing is logged, and the stream is still closed.
     */
    private static void loadPolicyXml(BlacklistPolicyParser blPolicyParser)
    {
        InputStream is = null;
        ConfigManager.ResourceSource[] rsBundled = new ConfigManager.ResourceSource[] {
                ConfigManager.ResourceSource.Res_Raw, ConfigManager.ResourceSource.Res_Xml,
                ConfigManager.ResourceSource.Assets };
        is = ConfigManager.findBundledResource(rsBundled, globalPolicyXmlName);
        if (is == null)
        {
            is = ConfigManager.findBundledResource(rsBundled, defaultPolicyXmlName);
        }

        if (is != null)
        {
            try
            {
                blPolicyParser.readXML(is);
            }
            catch (IOException e)
            {
                OmLogger.e(logTag, e.getMessage());
            }
            finally
            {
                closeStream(is);
            }
        }
    }

    /**
     * Tolerates a null stream and only logs its own IOException, so cleanup in a finally block
     * never replaces the caller's return value.
     */
    private static void closeStream(InputStream s)
    {
        if (s != null) {
            try
            {
                s.close();
            }
            catch (IOException e2)
            {
                OmLogger.e(logTag, "IOException: ", e2.getMessage());
            }
        }
    }

    /**
     * Checks only the lookup file; the update file is emptied by delete on the next one-argument
     * load anyway.
     */
    public static void checkDbUpgrade(Context context)
    {
        BlacklistNetworkDb.context = context;

        String lastDb;
        String currentDb;
        UserPreferences userPrefs = UserPreferences.getInstance(context);

        if (userPrefs.isUsingBlacklistDbA())
        {
            currentDb = "blnwrk_a.db";
            lastDb = "blnwrk_b.db";
        }
        else
        {
            currentDb = "blnwrk_b.db";
            lastDb = "blnwrk_a.db";
        }

        OmLogger.i(logTag, String.format("query=%s update=%s", currentDb, lastDb));

        BlacklistDbHelper cdbHelper;

        try
        {
            // opening the current database runs onUpgrade if needed; reload the
            // records when it did.
            cdbHelper = new BlacklistDbHelper(context, currentDb, null, 1);

            // The query's result is unused; it exists only to make the helper open the file and
            // run onCreate or onUpgrade.
            cdbHelper.getReadableDatabase()
                    .query("blacklist_network", new String[] { "count(*)" }, null, null, null, null, null)
                    .close();

            if (cdbHelper.isUpgraded())
            {
                // Closed before reloading because the reload writes through the getInstance
                // singleton, which holds its own helper on the same file.
                cdbHelper.close();
                loadBlacklistNetworkRecords(BlacklistNetworkDb.context, true);
            }
            else
            {
                cdbHelper.close();
            }
        }
        catch (SQLiteException e)
        {
            OmLogger.e(logTag, e.getMessage());
        }
    }

    /**
     * Creates the lookup singleton on first use; later calls return the same object even if the
     * A/B flag has flipped, until swapInstances clears it.
     */
    public static synchronized BlacklistNetworkDb getInstance(Context context)
    {
        if (instance == null)
        {
            instance = new BlacklistNetworkDb(context, false);
        }

        BlacklistNetworkDb.context = context;
        return instance;
    }

    public static synchronized BlacklistNetworkDb getUpdateInstance(Context context)
    {
        if (updateInstance == null)
        {
            updateInstance = new BlacklistNetworkDb(context, true);
        }

        BlacklistNetworkDb.context = context;
        return updateInstance;
    }

    /**
     * Refills the update file: it checks that the update configuration is valid, empties the file,
     * then parses each listed file into it in order. A failure stops at that file and returns
     * false, leaving the update file partly filled while the lookup file is untouched, so a caller
     * can skip swapInstances on false.
     */
    public static boolean loadBlacklistNetworkRecords(Context context)
    {
        ArrayList<String> filePaths = new ArrayList<String>();

        try
        {
            if (!ConfigManager.getUpdateInstance(context).isValid())
            {
                OmLogger.e(logTag, "NO VALID PROFILE/CONFIG FOUND");
                return false;
            }

            BlacklistNetworkDb blNwrkDb = BlacklistNetworkDb.getUpdateInstance(context);
            blNwrkDb.delete();

            BlacklistPolicyParser blPolicyParser = new BlacklistPolicyParser(blNwrkDb);
            // The static context equals the parameter here, because getUpdateInstance has just
            // stored that parameter in it.
            filePaths = BlacklistPolicyParser.getBlacklistNetworkFile(BlacklistNetworkDb.context, false);
            for (int i = 0; i < filePaths.size(); i++)
            {
                InputStream is = null;
                try
                {
                    is = new FileInputStream(filePaths.get(i));
                    blPolicyParser.readXML(is);
                }
                catch (Exception e)
                {
                    OmLogger.e(logTag, e.getMessage());
                    return false;
                }
                finally
                {
                    closeStream(is);
                }
            }
        }
        catch (Exception e)
        {
            OmLogger.e(logTag, e.getMessage());
            return false;
        }

        return true;
    }

    /**
     * With reload true, this adds records to the lookup file without deleting first;
     * checkDbUpgrade calls it right after onUpgrade has left the table empty. With reload false,
     * it delegates to the one-argument version, which fills the update file instead.
     */
    public static boolean loadBlacklistNetworkRecords(Context context, boolean reload)
    {
        BlacklistNetworkDb.context = context;
        BlacklistNetworkDb.resources = context.getResources();

        ArrayList<String> filePaths = new ArrayList<String>();

        if (reload)
        {
            try
            {
                if (!ConfigManager.getInstance(context).isValid())
                {
                    OmLogger.e(logTag, "NO VALID PROFILE/CONFIG FOUND");
                    return false;
                }

                BlacklistNetworkDb blNwrkDb = BlacklistNetworkDb.getInstance(context);
                BlacklistPolicyParser blPolicyParser = new BlacklistPolicyParser(blNwrkDb);

                // with no files listed, fall back to the bundled policy XML
                filePaths = BlacklistPolicyParser.getBlacklistNetworkFile(context, true);
                // A missing or unreadable file aborts the whole reload with false, and files
                // already parsed keep their rows.
                if (filePaths.size() > 0)
                {
                    for (int i = 0; i < filePaths.size(); i++)
                    {
                        InputStream is = null;
                        try
                        {
                            is = new FileInputStream(filePaths.get(i));
                            blPolicyParser.readXML(is);
                        }
                        catch (FileNotFoundException fnfe)
                        {
                            OmLogger.e(logTag,
                                    String.format("XML file not found %s %s", filePaths, fnfe.getMessage()));
                            return false;
                        }
                        catch (Exception e)
                        {
                            OmLogger.e(logTag, String.format("Exception for file: %s %s", filePaths, e.getMessage()));
                            return false;
                        }
                        finally
                        {
                            closeStream(is);
                        }
                    }
                }
                else
                {
                    loadPolicyXml(blPolicyParser);
                }
            }
            catch (Exception e)
            {
                OmLogger.e(logTag, e.getMessage());
                return false;
            }
        }
        else
        {
            return loadBlacklistNetworkRecords(context);
        }

        return true;
    }

    /**
     * Both singletons are closed and nulled so that the next getInstance and getUpdateInstance
     * calls build new objects that read the flipped flag.
     */
    public static synchronized void swapInstances(Context context)
    {
        if (instance != null)
        {
            instance.close();
        }
        if (updateInstance != null)
        {
            updateInstance.close();
        }

        instance = null;
        updateInstance = null;

        UserPreferences userPrefs = UserPreferences.getInstance(context);
        userPrefs.setUsingBlacklistDbA(!userPrefs.isUsingBlacklistDbA());
        OmLogger.i(logTag, new Object[] {"swapInstances: isUsingBlNwrkDbA=" + 
                UserPreferences.getInstance(context).isUsingBlacklistDbA()});

        // reset the cached record count so getMLRecordCount() queries the
        // newly opened database.
        mlRecordCount = 0;
    }

    /**
     * Bulk loads follow the order beginTransaction, inserts, setTransactionSuccessful,
     * endTransaction. endTransaction commits only if setTransactionSuccessful was called in
     * between; otherwise it rolls the inserts back.
     */
    public void beginTransaction()
    {
        dbHelper.getWritableDatabase().beginTransaction();
    }

    public void close()
    {
        if (insertStatement != null)
            insertStatement.close();

        if (dbHelper != null)
            dbHelper.close();
    }

    /**
     * Removes every row and then runs VACUUM to shrink the file. SQLite refuses VACUUM inside an
     * open transaction, so this must run before beginTransaction. Errors are logged, not thrown.
     */
    public void delete()
    {
        try
        {
            dbHelper.getWritableDatabase().execSQL("delete from blacklist_network");
            dbHelper.getWritableDatabase().execSQL("vacuum");
        }
        catch (Exception e)
        {
            OmLogger.e(logTag, e.getMessage());
        }
    }

    public void endTransaction()
    {
        dbHelper.getWritableDatabase().endTransaction();
    }

    /**
     * Because mlRecordCount is static, a count cached through one instance is also returned by the
     * other until swapInstances resets it.
     */
    public int getMLRecordCount()
    {
        if (mlRecordCount == 0)
        {
            mlRecordCount = queryRecordCount();
        }
        return mlRecordCount;
    }

    public boolean insert(String ssid, String mac, String filterAction, String filter)
    {
        try
        {
            if (insertStatement == null)
            {
                insertStatement = dbHelper.getWritableDatabase()
                        .compileStatement(
                                "insert into blacklist_network "
                                        + "(ssid, mac,filterAction, filter) values (?, ?, ?, ?)");
            }
            insertStatement.bindString(1, nullToEmpty(ssid));
            insertStatement.bindString(2, nullToEmpty(mac));
            insertStatement.bindString(3, nullToEmpty(filterAction));
            insertStatement.bindString(4, nullToEmpty(filter));
            insertStatement.executeInsert();
        }
        catch (SQLiteException e)
        {
            OmLogger.e(logTag, e.getMessage());
            return false;
        }

        return true;
    }

    /**
     * Deletes only rows whose filter column equals BlackList, passed as an escaped, quoted SQL
     * literal. SQLite errors are logged at debug level and ignored.
     */
    public void removeBlackListEntries()
    {
        try
        {
            String filterActionOrFilter = String.format("filter=%s",
                    DatabaseUtils.sqlEscapeString("BlackList"));

            dbHelper.getWritableDatabase().execSQL("delete from blacklist_network WHERE " + filterActionOrFilter);
        }
        catch (SQLiteException e)
        {
            OmLogger.d(logTag, new Object[] { e.getMessage() });
        }
    }

    /**
     * Matches ssid, filterAction and filter in SQL but checks mac in Java. The loop stops at the
     * first row whose mac is empty or "any" in any case, returning mac "any", or whose mac equals
     * the argument exactly, with case mattering. Example: if rows (Cafe, any) and (Cafe, X) both
     * exist for mac X, whichever the cursor yields first decides the result. Returns null when no
     * row qualifies or SQLite throws.
     */
    public BlacklistEntry select(String ssid, String mac, String filterAction, String filter)
    {

        BlacklistEntry rv = null;

        try
        {
            String selName = String.format("ssid=%s AND filterAction=%s AND filter=%s",
                    DatabaseUtils.sqlEscapeString(ssid), 
                    DatabaseUtils.sqlEscapeString(filterAction), 
                    DatabaseUtils.sqlEscapeString(filter));
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            Cursor cursor = db.query(true, "blacklist_network", columnNames,
                    selName, null, null, null, null, null);
            if (cursor != null)
            {
                if (cursor.moveToFirst())
                {
                    do
                    {
                        if (cursor.getString(1).equalsIgnoreCase("any")
                                || StringUtil2.isNullOrEmpty(cursor.getString(1)))
                        {
                            rv = new BlacklistEntry(cursor.getString(0), "any");
                            break;
                        }
                        else if (cursor.getString(1).equals(mac))
                        {
                            rv = new BlacklistEntry(cursor.getString(0), cursor.getString(1));
                            break;
                        }
                    }
                    while (cursor.moveToNext());
                }

                cursor.close();
            }
        }
        catch (SQLiteException e)
        {
            OmLogger.e(logTag, e.getMessage());
        }
        return rv;
    }

    public void setTransactionSuccessful()
    {
        dbHelper.getWritableDatabase().setTransactionSuccessful();
    }
}
