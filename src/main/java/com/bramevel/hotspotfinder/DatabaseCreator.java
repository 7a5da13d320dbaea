/*
 * Opens the app's Room database once and carries a version 1 file forward to version 2. createDb
 * proceeds only on its first call, builds AppDatabase with main-thread queries allowed and the
 * 1-to-2 migration, then runs a count query to force the file open. The migration renames both old
 * tables and recreates them and the hotspot index with the version 2 layout. It then stores the
 * database in mMigrationDb for migrateData, which copies complete rows across and drops the old
 * copies. getDatabase returns null until createDb has built the database.
 */
package com.bramevel.hotspotfinder;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.room.migration.Migration;
import android.arch.persistence.room.Room;
import android.content.Context;

import com.bramevel.util.Log;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Creates and provides access to a database.
 */
class DatabaseCreator {

    private Context mContext;
    private DatabaseCreator mInstance;
    private AppDatabase mDb;
    /**
     * Set by the migration just before migrateData reads it; stays null when no migration has run.
     */
    private SupportSQLiteDatabase mMigrationDb;
    /**
     * Starts true so the first compareAndSet in createDb succeeds and flips it to false, making
     * every later call return at once.
     */
    private final AtomicBoolean mInitializing = new AtomicBoolean(true);
    private static final String TAG = "DatabaseCreator";

    /**
     * Init DatabaseCreator class
     * @param context: The application's Context instance
     */
    DatabaseCreator(Context context) {
        mContext = context;
    }

    /**
     * Call createDb for database instance creation.
     */

    void createDb() {
        Log.d(TAG, "Creating DB from " + Thread.currentThread().getName());
        if (!mInitializing.compareAndSet(true, false)) {
            return; // Already initializing
        }

        //Migration strategy for migrating from version 1 to version 2
        Migration MIGRATION_1_2 = new Migration(1, 2) {
            @Override
            public void migrate(SupportSQLiteDatabase database) {
                try {
                    Log.i(TAG, "Migration started from 1 to 2");
                    // Renaming keeps the old rows in LSOfflineLocationTemp while a table with the
                    // version 2 layout takes the original name.
                    database.execSQL("ALTER TABLE LSOfflineLocation RENAME TO LSOfflineLocationTemp");
                    Log.i(TAG, "Rename table to LSOfflineLocationTemp");
                    // These columns, types and NOT NULL flags must match what validateMigration in
                    // AppDatabase_Impl expects, or opening fails after the migration.
                    database.execSQL("CREATE TABLE IF NOT EXISTS LSOfflineLocation ('key' TEXT NOT NULL," +
                            "'name' TEXT," +
                            "'centerLat' REAL NOT NULL," +
                            "'centerLong' REAL NOT NULL," +
                            "'radius' REAL NOT NULL," +
                            "'size' REAL NOT NULL," +
                            "'spanLat' REAL NOT NULL," +
                            "'spanLong' REAL NOT NULL," +
                            "Primary Key ('key'))");
                    Log.i(TAG, "Create data to LSOfflineLocationTemp");
                    //Rename LSHotspot table
                    database.execSQL("ALTER TABLE LSHotspot RENAME TO LSHotspotTemp");
                    // In SQLite, an index stays with its renamed table under its old name, so it
                    // is dropped next to free that name for the index on the new LSHotspot.
                    Log.i(TAG, "Rename table to LSHotspotTemp");
                    //Delete Index
                    database.execSQL("DROP INDEX index_LSHotspot_offlineEntryKey");
                    Log.i(TAG, "Deleted index");
                    //create LSHotspot same as Entity
                    database.execSQL("CREATE TABLE IF NOT EXISTS LSHotspot ('uid' TEXT NOT NULL," +
                            "'city' TEXT," +
                            "'country' TEXT ," +
                            "'customerId' TEXT," +
                            "'macAddress' TEXT ," +
                            "'mapSearchName' TEXT," +
                            "'mediaAccessType' TEXT," +
                            "'offlineEntryKey' TEXT ," +
                            "'popId' TEXT," +
                            "'providerName' TEXT," +
                            "'region' TEXT," +
                            "'siteAddress' TEXT ," +
                            "'siteDescription' TEXT," +
                            "'siteName' TEXT," +
                            "'siteType' TEXT ," +
                            "'ssid' TEXT," +
                            "'state' TEXT," +
                            "'latitude' REAL NOT NULL ," +
                            "'longitude' REAL NOT NULL," +
                            "'zomGid' INTEGER NOT NULL," +
                            "'distance' REAL NOT NULL," +
                            "Primary Key ('uid')," +
                            "Foreign Key ('offlineEntryKey') REFERENCES LSOfflineLocation('key')" +
                            "ON UPDATE NO ACTION ON DELETE CASCADE)");
                    // The index has to be recreated on the new table, because validateMigration
                    // expects index_LSHotspot_offlineEntryKey on LSHotspot.
                    Log.i(TAG, "Create data to LSHotspot");
                    //create index
                    database.execSQL("CREATE INDEX index_LSHotspot_offlineEntryKey ON LSHotspot (`offlineEntryKey`)");
                    // Hands the migration's open database to migrateData through this field, which
                    // migrateData's Thread body reads.
                    mMigrationDb = database;
                    migrateData();
                }catch (Exception e){
                    Log.e(TAG, "Migration failed from 1 to 2 :"+e);
                    // Rethrowing lets the error abort opening the database rather than carry on
                    // with an unfinished migration.
                    throw new RuntimeException(e);
                }
            }
        };
        // build only configures Room; the file is opened, and any migration run, on the first
        // query.
        AppDatabase db = Room.databaseBuilder(mContext,AppDatabase.class, AppDatabase.DATABASE_NAME)
                .allowMainThreadQueries().addMigrations(MIGRATION_1_2).build();
        Log.i(TAG, "DB was populated in thread " + Thread.currentThread().getName());

        mDb = db;
        // This count is the first query, so it opens the database now on the calling thread and
        // runs creation or the 1-to-2 migration; its result is discarded.
        mDb.LSOfflineLocationDao().getLSOfflineLocationCount();

    }

    private void migrateData() {
        Thread t = new Thread() {
            public void run() {
                try {
                    // Skips all copying when no migration stored a database.
                    if (mMigrationDb != null) {
                        // SELECT * fills the listed columns by position, so each old table must
                        // hold these columns in this order. Rows with NULL in any NOT NULL column
                        // are filtered out instead of failing the insert. Locations are copied
                        // first so each copied hotspot's offlineEntryKey can find its parent row.
                        SupportSQLiteDatabase db = mMigrationDb;
                        //Insert data to LSOfflineLocation from LSOfflineLocationTemp table
                        db.execSQL("INSERT INTO LSOfflineLocation ('key','name',"
                                + "'centerLat','centerLong','radius' ,"
                                + "'size' ,'spanLat','spanLong')"
                                + " SELECT * FROM LSOfflineLocationTemp WHERE `key` IS NOT NULL AND"
                                + " `centerLat` IS NOT NULL AND `centerLong` IS NOT NULL AND `radius` IS NOT NULL AND"
                                + " `size` IS NOT NULL AND `spanLat` IS NOT NULL AND `spanLong` IS NOT NULL");
                        Log.i(TAG, "Inserted data to LSOfflineLocation");
                        //Delete LSOfflineLocationTemp
                        db.execSQL("DROP TABLE LSOfflineLocationTemp");
                        Log.i(TAG, "Drop table LSOfflineLocationTemp");
                        //Insert data to LSHotspot from LSHotspotTemp table
                        db.execSQL("INSERT INTO LSHotspot ('uid','city','country','customerId','macAddress' ," +
                                "'mapSearchName','mediaAccessType','offlineEntryKey' ,'popId','providerName','region'," +
                                "'siteAddress' ,'siteDescription','siteName','siteType' ,'ssid','state','latitude' ," +
                                "'longitude','zomGid' ,'distance') SELECT * FROM LSHotspotTemp WHERE `uid` IS NOT NULL AND  " +
                                "`latitude` IS NOT NULL AND `longitude` IS NOT NULL AND `zomGid` IS NOT NULL AND `distance` " +
                                "IS NOT NULL");
                        // Hotspots lacking uid, coordinates, zomGid or distance are not copied and
                        // are gone once LSHotspotTemp is dropped.
                        Log.i(TAG, "Inserted data to LSHotspot");
                        //Delete LSHotspotTemp
                        db.execSQL("DROP TABLE LSHotspotTemp");
                        Log.i(TAG, "LSHotspotTemp Deleted");
                        Log.i(TAG, "Migration completed from 1 to 2");
                    }
                }catch (Exception e){
                    Log.e(TAG, "Migration failed from 1 to 2 :"+e);
                    // Because run executes synchronously, this exception reaches migrate's own
                    // catch, where it is logged and wrapped again.
                    throw new RuntimeException(e);
                }

            }
        };
        // Calling run directly executes the body on the current thread, so all copying and drops
        // finish before migrate returns.
        t.run();
    }

    /**
     * Returns null until createDb has built the database.
     */
    AppDatabase getDatabase() {
        return mDb;
    }

}
