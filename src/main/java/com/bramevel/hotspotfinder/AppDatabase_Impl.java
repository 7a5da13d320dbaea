/*
 * Builds the SQLite open helper for AppDatabase at schema version 2 and hands out its two DAOs. On
 * a fresh install, createAllTables makes LSHotspot with its index and foreign key,
 * LSOfflineLocation, and Room's master table. On upgrade, Room runs the registered migrations, and
 * validateMigration then compares the live tables with the expected schema, throwing if they
 * differ. onOpen turns on foreign-key enforcement so deleting a location cascades to its hotspots.
 * The DAO getters create each DAO once per database object, on first use.
 */
package com.bramevel.hotspotfinder;

import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomOpenHelper;

import com.bramevel.db.dao.LSHotspotDao;
import com.bramevel.db.dao.LSHotspotDao_Impl;
import com.bramevel.db.dao.LSOfflineLocationDao;
import com.bramevel.db.dao.LSOfflineLocationDao_Impl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

@SuppressWarnings({"unchecked", "deprecation"})
public class AppDatabase_Impl extends AppDatabase {
  // volatile so that a DAO assigned inside the synchronized block is seen fully built by threads
  // that read the field without the lock.
  private volatile LSHotspotDao _lSHotspotDao;

  private volatile LSOfflineLocationDao _lSOfflineLocationDao;

  @Override
  protected android.arch.persistence.db.SupportSQLiteOpenHelper createOpenHelper(android.arch.persistence.room.DatabaseConfiguration configuration) {
    // The 2 is the schema version; opening a version 1 file runs the 1-to-2 migration that
    // DatabaseCreator registers on the builder.
    final RoomOpenHelper _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(2) {
      @Override
      public void createAllTables(android.arch.persistence.db.SupportSQLiteDatabase _db) {
        // LSHotspot.offlineEntryKey references LSOfflineLocation.key with ON DELETE CASCADE, so
        // while foreign keys are on, removing a location also removes its hotspots.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `LSHotspot` (`uid` TEXT NOT NULL, `city` TEXT, `country` TEXT, `customerId` TEXT, `macAddress` TEXT, `mapSearchName` TEXT, `mediaAccessType` TEXT, `offlineEntryKey` TEXT, `popId` TEXT, `providerName` TEXT, `region` TEXT, `siteAddress` TEXT, `siteDescription` TEXT, `siteName` TEXT, `siteType` TEXT, `ssid` TEXT, `state` TEXT, `latitude` REAL NOT NULL, `longitude` REAL NOT NULL, `zomGid` INTEGER NOT NULL, `distance` REAL NOT NULL, PRIMARY KEY(`uid`), FOREIGN KEY(`offlineEntryKey`) REFERENCES `LSOfflineLocation`(`key`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        _db.execSQL("CREATE  INDEX `index_LSHotspot_offlineEntryKey` ON `LSHotspot` (`offlineEntryKey`)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `LSOfflineLocation` (`key` TEXT NOT NULL, `name` TEXT, `centerLat` REAL NOT NULL, `centerLong` REAL NOT NULL, `radius` REAL NOT NULL, `size` REAL NOT NULL, `spanLat` REAL NOT NULL, `spanLong` REAL NOT NULL, PRIMARY KEY(`key`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // The hash stored here is the same first hash handed to RoomOpenHelper, which checks the
        // stored value on open to detect a file whose schema does not match this code.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"9f06c564b3cc5b1c8c68915c6f5d0d52\")");
      }

      @Override
      public void dropAllTables(android.arch.persistence.db.SupportSQLiteDatabase _db) {
        // Dropping LSHotspot also removes its index, so no separate DROP INDEX is needed.
        _db.execSQL("DROP TABLE IF EXISTS `LSHotspot`");
        _db.execSQL("DROP TABLE IF EXISTS `LSOfflineLocation`");
      }

      @Override
      protected void onCreate(android.arch.persistence.db.SupportSQLiteDatabase _db) {
        // mCallbacks holds the callbacks added on the builder and is null when none were added.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(android.arch.persistence.db.SupportSQLiteDatabase _db) {
        mDatabase = _db;
        // SQLite starts each connection with foreign-key enforcement off, so it is switched on
        // here; without it, the ON DELETE CASCADE on LSHotspot would not run.
        _db.execSQL("PRAGMA foreign_keys = ON");
        // Sets up change tracking for the tables named in createInvalidationTracker before any
        // user callback sees the database.
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      protected void validateMigration(android.arch.persistence.db.SupportSQLiteDatabase _db) {
        // Each Column gives the name, SQL type, whether it is NOT NULL, and its position in the
        // primary key, where 0 means it is not part of the key; uid at 1 is the only key column.
        final HashMap<String, android.arch.persistence.room.util.TableInfo.Column> _columnsLSHotspot = new HashMap<String, android.arch.persistence.room.util.TableInfo.Column>(21);
        _columnsLSHotspot.put("uid", new android.arch.persistence.room.util.TableInfo.Column("uid", "TEXT", true, 1));
        _columnsLSHotspot.put("city", new android.arch.persistence.room.util.TableInfo.Column("city", "TEXT", false, 0));
        _columnsLSHotspot.put("country", new android.arch.persistence.room.util.TableInfo.Column("country", "TEXT", false, 0));
        _columnsLSHotspot.put("customerId", new android.arch.persistence.room.util.TableInfo.Column("customerId", "TEXT", false, 0));
        _columnsLSHotspot.put("macAddress", new android.arch.persistence.room.util.TableInfo.Column("macAddress", "TEXT", false, 0));
        _columnsLSHotspot.put("mapSearchName", new android.arch.persistence.room.util.TableInfo.Column("mapSearchName", "TEXT", false, 0));
        _columnsLSHotspot.put("mediaAccessType", new android.arch.persistence.room.util.TableInfo.Column("mediaAccessType", "TEXT", false, 0));
        _columnsLSHotspot.put("offlineEntryKey", new android.arch.persistence.room.util.TableInfo.Column("offlineEntryKey", "TEXT", false, 0));
        _columnsLSHotspot.put("popId", new android.arch.persistence.room.util.TableInfo.Column("popId", "TEXT", false, 0));
        _columnsLSHotspot.put("providerName", new android.arch.persistence.room.util.TableInfo.Column("providerName", "TEXT", false, 0));
        _columnsLSHotspot.put("region", new android.arch.persistence.room.util.TableInfo.Column("region", "TEXT", false, 0));
        _columnsLSHotspot.put("siteAddress", new android.arch.persistence.room.util.TableInfo.Column("siteAddress", "TEXT", false, 0));
        _columnsLSHotspot.put("siteDescription", new android.arch.persistence.room.util.TableInfo.Column("siteDescription", "TEXT", false, 0));
        _columnsLSHotspot.put("siteName", new android.arch.persistence.room.util.TableInfo.Column("siteName", "TEXT", false, 0));
        _columnsLSHotspot.put("siteType", new android.arch.persistence.room.util.TableInfo.Column("siteType", "TEXT", false, 0));
        _columnsLSHotspot.put("ssid", new android.arch.persistence.room.util.TableInfo.Column("ssid", "TEXT", false, 0));
        _columnsLSHotspot.put("state", new android.arch.persistence.room.util.TableInfo.Column("state", "TEXT", false, 0));
        _columnsLSHotspot.put("latitude", new android.arch.persistence.room.util.TableInfo.Column("latitude", "REAL", true, 0));
        _columnsLSHotspot.put("longitude", new android.arch.persistence.room.util.TableInfo.Column("longitude", "REAL", true, 0));
        _columnsLSHotspot.put("zomGid", new android.arch.persistence.room.util.TableInfo.Column("zomGid", "INTEGER", true, 0));
        _columnsLSHotspot.put("distance", new android.arch.persistence.room.util.TableInfo.Column("distance", "REAL", true, 0));
        final HashSet<android.arch.persistence.room.util.TableInfo.ForeignKey> _foreignKeysLSHotspot = new HashSet<android.arch.persistence.room.util.TableInfo.ForeignKey>(1);
        // The arguments are the referenced table, the on-delete action, the on-update action, the
        // local columns and the referenced columns; the migration must create exactly this,
        // including CASCADE.
        _foreignKeysLSHotspot.add(new android.arch.persistence.room.util.TableInfo.ForeignKey("LSOfflineLocation", "CASCADE", "NO ACTION",Arrays.asList("offlineEntryKey"),Arrays.asList("key")));
        final HashSet<android.arch.persistence.room.util.TableInfo.Index> _indicesLSHotspot = new HashSet<android.arch.persistence.room.util.TableInfo.Index>(1);
        _indicesLSHotspot.add(new android.arch.persistence.room.util.TableInfo.Index("index_LSHotspot_offlineEntryKey", false, Arrays.asList("offlineEntryKey")));
        final android.arch.persistence.room.util.TableInfo _infoLSHotspot = new android.arch.persistence.room.util.TableInfo("LSHotspot", _columnsLSHotspot, _foreignKeysLSHotspot, _indicesLSHotspot);
        // TableInfo.read describes the live table, and any difference from the expected columns,
        // foreign keys or indices makes equals fail and aborts opening, with both descriptions in
        // the message.
        final android.arch.persistence.room.util.TableInfo _existingLSHotspot = android.arch.persistence.room.util.TableInfo.read(_db, "LSHotspot");
        if (! _infoLSHotspot.equals(_existingLSHotspot)) {
          throw new IllegalStateException("Migration didn't properly handle LSHotspot(com.bramevel.db.entity.LSHotspotEntity).\n"
                  + " Expected:\n" + _infoLSHotspot + "\n"
                  + " Found:\n" + _existingLSHotspot);
        }
        final HashMap<String, android.arch.persistence.room.util.TableInfo.Column> _columnsLSOfflineLocation = new HashMap<String, android.arch.persistence.room.util.TableInfo.Column>(8);
        _columnsLSOfflineLocation.put("key", new android.arch.persistence.room.util.TableInfo.Column("key", "TEXT", true, 1));
        _columnsLSOfflineLocation.put("name", new android.arch.persistence.room.util.TableInfo.Column("name", "TEXT", false, 0));
        _columnsLSOfflineLocation.put("centerLat", new android.arch.persistence.room.util.TableInfo.Column("centerLat", "REAL", true, 0));
        _columnsLSOfflineLocation.put("centerLong", new android.arch.persistence.room.util.TableInfo.Column("centerLong", "REAL", true, 0));
        _columnsLSOfflineLocation.put("radius", new android.arch.persistence.room.util.TableInfo.Column("radius", "REAL", true, 0));
        _columnsLSOfflineLocation.put("size", new android.arch.persistence.room.util.TableInfo.Column("size", "REAL", true, 0));
        _columnsLSOfflineLocation.put("spanLat", new android.arch.persistence.room.util.TableInfo.Column("spanLat", "REAL", true, 0));
        _columnsLSOfflineLocation.put("spanLong", new android.arch.persistence.room.util.TableInfo.Column("spanLong", "REAL", true, 0));
        // LSOfflineLocation declares no foreign keys or indices of its own, so both expected sets
        // are empty.
        final HashSet<android.arch.persistence.room.util.TableInfo.ForeignKey> _foreignKeysLSOfflineLocation = new HashSet<android.arch.persistence.room.util.TableInfo.ForeignKey>(0);
        final HashSet<android.arch.persistence.room.util.TableInfo.Index> _indicesLSOfflineLocation = new HashSet<android.arch.persistence.room.util.TableInfo.Index>(0);
        final android.arch.persistence.room.util.TableInfo _infoLSOfflineLocation = new android.arch.persistence.room.util.TableInfo("LSOfflineLocation", _columnsLSOfflineLocation, _foreignKeysLSOfflineLocation, _indicesLSOfflineLocation);
        final android.arch.persistence.room.util.TableInfo _existingLSOfflineLocation = android.arch.persistence.room.util.TableInfo.read(_db, "LSOfflineLocation");
        if (! _infoLSOfflineLocation.equals(_existingLSOfflineLocation)) {
          throw new IllegalStateException("Migration didn't properly handle LSOfflineLocation(com.bramevel.db.entity.LSOfflineLocationEntity).\n"
                  + " Expected:\n" + _infoLSOfflineLocation + "\n"
                  + " Found:\n" + _existingLSOfflineLocation);
        }
      }
    }, "9f06c564b3cc5b1c8c68915c6f5d0d52", "bfe9e78bb232606b129e4ca3a1d140c8");
    // The database name from the configuration and the callback above go to the configured
    // factory, which produces the helper Room opens the file through.
    final android.arch.persistence.db.SupportSQLiteOpenHelper.Configuration _sqliteConfig = android.arch.persistence.db.SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
            .name(configuration.name)
            .callback(_openCallback)
            .build();
    final android.arch.persistence.db.SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected android.arch.persistence.room.InvalidationTracker createInvalidationTracker() {
    // Names both tables so Room can notify observers when either of them changes.
    return new android.arch.persistence.room.InvalidationTracker(this, "LSHotspot","LSOfflineLocation");
  }

  @Override
  public void clearAllTables() {
    // Room's thread check runs before anything is deleted.
    super.assertNotMainThread();
    final android.arch.persistence.db.SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    // Below Lollipop, foreign keys are switched off around the deletes. From Lollipop on they stay
    // on but are deferred until commit, when both tables are already empty.
    final boolean _supportsDeferForeignKeys = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP;
    try {
      if (!_supportsDeferForeignKeys) {
        _db.execSQL("PRAGMA foreign_keys = FALSE");
      }
      super.beginTransaction();
      if (_supportsDeferForeignKeys) {
        _db.execSQL("PRAGMA defer_foreign_keys = TRUE");
      }
      // Hotspots are deleted before locations, so no hotspot row is left pointing at a removed
      // key.
      _db.execSQL("DELETE FROM `LSHotspot`");
      _db.execSQL("DELETE FROM `LSOfflineLocation`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      if (!_supportsDeferForeignKeys) {
        _db.execSQL("PRAGMA foreign_keys = TRUE");
      }
      // A full WAL checkpoint moves pending log pages into the main file. VACUUM then compacts the
      // file, but only when no transaction is open, because SQLite refuses VACUUM inside one.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public LSHotspotDao LSHotspotDao() {
    // Double-checked locking: the unlocked read serves the common case, and the second check under
    // the lock stops two threads from each building a DAO.
    if (_lSHotspotDao != null) {
      return _lSHotspotDao;
    } else {
      synchronized(this) {
        if(_lSHotspotDao == null) {
          _lSHotspotDao = new LSHotspotDao_Impl(this);
        }
        return _lSHotspotDao;
      }
    }
  }

  @Override
  public LSOfflineLocationDao LSOfflineLocationDao() {
    // Same lazy, once-only creation as LSHotspotDao(), guarded by the same lock on this object.
    if (_lSOfflineLocationDao != null) {
      return _lSOfflineLocationDao;
    } else {
      synchronized(this) {
        if(_lSOfflineLocationDao == null) {
          _lSOfflineLocationDao = new LSOfflineLocationDao_Impl(this);
        }
        return _lSOfflineLocationDao;
      }
    }
  }
}
