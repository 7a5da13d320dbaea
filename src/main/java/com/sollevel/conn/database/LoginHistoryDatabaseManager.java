package com.sollevel.conn.database;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.room.Room;
import android.arch.persistence.room.migration.Migration;
import android.content.Context;

import com.sollevel.R;
import com.sollevel.util.OmLogger;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Holder for the login history Room database. The context is kept in a static field, and the
 * database is built only once per manager.
 */
public class LoginHistoryDatabaseManager {
    private static Context appContext;
    private static LoginHistoryDatabaseManager instance;
    private LoginHistoryDatabase database;
    /**
     * local flag to track database creation
     */
    private final AtomicBoolean initPending = new AtomicBoolean(true);
    /**
     * Migrating the amionHistory table: the old table is renamed to amionHistoryTemp, a new amionHistory
     * is created and the data satisfying below conditions is inserted.
     * <p>
     * following are the condition for the data to be inserted :
     * - timestamp is not null as it's the primary key
     * - errorCode is not null
     * - ttl is not null
     */
    private final Migration migration1To2 = new Migration(1, 2) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            // Errors are only logged here. The schema check that Room runs afterwards still
            // rejects a table that ended up wrong.
            try {
                /**
                 * Rename the table to get temp label and creating the new table for history
                 */
                OmLogger.i("SMC.AmIOnDatabaseCreator", "Migration started from 1 to 2");
                // Renaming keeps the version 1 rows so they can be copied into a table whose
                // timestamp, errorCode and ttl columns reject null.
                String renameTable = "ALTER TABLE amionHistory RENAME TO amionHistoryTemp";
                String newTable = "CREATE TABLE amionHistory ('timestamp' INTEGER NOT NULL," +
                        "'clocHash' TEXT," +
                        "'klocHash' TEXT," +
                        "'authMethod' TEXT," +
                        "'ssid' TEXT," +
                        "'errorCode' INTEGER NOT NULL," +
                        "'ttl' INTEGER NOT NULL," +
                        "Primary Key ('timestamp'))";
                database.execSQL(renameTable);
                OmLogger.i("SMC.AmIOnDatabaseCreator", "Rename table to amionHistoryTemp");
                database.execSQL(newTable);
                OmLogger.i("SMC.AmIOnDatabaseCreator", "Created table amionHistory");
                restoreFromTemp(database);
            } catch (Exception ex) {
                OmLogger.e("SMC.AmIOnDatabaseCreator", "Migration failed from 1 to 2 " + ex);
            }
        }
    };

    private LoginHistoryDatabaseManager(Context appContext) {

        LoginHistoryDatabaseManager.appContext = appContext;
        this.openDatabase();

    }

    private void openDatabase() {
        // compareAndSet makes sure the database is built at most once per manager.
        if (initPending.compareAndSet(true, false)) {
            database = Room.databaseBuilder(
                    appContext,
                    LoginHistoryDatabase.class,
                    "login-history.db").addMigrations(migration1To2).allowMainThreadQueries().build();
            // The count query makes Room open the file now, so creation or migration runs here on
            // the calling thread, which allowMainThreadQueries permits.
            OmLogger.i("SMC.AmIOnDatabaseCreator", "Login history table count : " + database.getLoginHistoryDao().getAllCount());
        }
    }

    /**
     * Restoring the history table data from temp table to new amionHistory
     *
     * @param database SupportSQLiteDatabase
     */
    private void restoreFromTemp(SupportSQLiteDatabase database) {
        try {
            // SELECT * depends on amionHistoryTemp having the same seven columns in this order.
            // Rows with a null timestamp, errorCode or ttl are dropped because the new table
            // rejects them.
            String restoreHashes = "INSERT INTO amionHistory ('timestamp','clocHash','klocHash','authMethod','ssid','errorCode','ttl') " +
                    "SELECT * FROM amionHistoryTemp " +
                    "WHERE `timestamp` IS NOT NULL AND `errorCode` IS NOT NULL AND `ttl` IS NOT NULL";
            database.execSQL(restoreHashes);
            OmLogger.i("SMC.AmIOnDatabaseCreator", "Inserted data to amionHistory");
            String dropTemp = "DROP TABLE amionHistoryTemp";
            database.execSQL(dropTemp);
            OmLogger.i("SMC.AmIOnDatabaseCreator", "Drop table amionHistory");
            OmLogger.i("SMC.AmIOnDatabaseCreator", "Migration completed from 1 to 2");
        } catch (Exception ex) {
            // If the copy fails, the new table stays empty and amionHistoryTemp is not dropped.
            OmLogger.e("SMC.AmIOnDatabaseCreator", "Migration failed from 1 to 2 :" + ex);
        }
    }

    public static LoginHistoryDatabaseManager getInstance(Context appContext) {

        if (instance == null) {
            instance = new LoginHistoryDatabaseManager(appContext);
        }
        return instance;
    }

    public LoginHistoryDatabase getDb() {
        return this.database;
    }

    public void performMaintenance()
    {
        String dbPath = appContext.getDatabasePath("login-history.db").getAbsolutePath();
        File dbFile = new File(dbPath);
        // maxLength is compared with the file size in bytes. A missing file has length 0 and never
        // triggers deletion.
        int maxLength = appContext.getResources().getInteger(R.integer.amion_db_max_size);
        // if db size grew beyond maximum value, remove the low priority entries
        if (dbFile.length() >= maxLength)
        {
            // Only rows with errorCode 18100 are removed; all other codes are kept.
            database.getLoginHistoryDao().deleteLowPrioErrorCodes(18100);
        }
    }
}
