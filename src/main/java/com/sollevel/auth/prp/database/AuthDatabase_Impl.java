/*
 * Implements the Room database over two tables, prp_data and prp_config, at schema version 1.
 * createOpenHelper builds a RoomOpenHelper whose delegate creates, drops and checks those tables
 * and records the schema identity hash in room_master_table. It then wraps that delegate in the
 * SQLite open helper produced by the configured factory. The invalidation tracker watches both
 * tables, and clearAllTables empties them in one transaction before compacting the file.
 */
package com.sollevel.auth.prp.database;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.db.SupportSQLiteOpenHelper;
import android.arch.persistence.room.DatabaseConfiguration;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomOpenHelper;
import android.arch.persistence.room.util.TableInfo;

import java.util.HashMap;
import java.util.HashSet;

@SuppressWarnings("unchecked")
public class AuthDatabase_Impl extends AuthDatabase {
  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Delegate(1) gives the schema version. The two strings after the delegate are the identity
    // hash, also written by createAllTables, and a legacy hash; RoomOpenHelper compares them with
    // room_master_table when the database opens.
    final RoomOpenHelper _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("CREATE TABLE IF NOT EXISTS `prp_data` (`id` INTEGER NOT NULL, `ssid` TEXT, `uid` TEXT, `uid_type` TEXT, `wildcard` TEXT, `blob_id` INTEGER NOT NULL, `method` TEXT, PRIMARY KEY(`id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `prp_config` (`blob_id` INTEGER NOT NULL, `blob_val` TEXT, PRIMARY KEY(`blob_id`))");
        // room_master_table holds one row under a fixed id. INSERT OR REPLACE keeps it to that
        // single row if the tables are created again.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"d1f96352a0d3aa06116e68ccb7d5c69e\")");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Only the two data tables are dropped; room_master_table is left in place.
        _db.execSQL("DROP TABLE IF EXISTS `prp_data`");
        _db.execSQL("DROP TABLE IF EXISTS `prp_config`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        // mCallbacks is null when no callbacks are registered, hence the guard before the loop.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The open database is stored and the invalidation tracker set up before the registered
        // callbacks run, so a callback that uses this database finds both ready.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        // Expected layout of prp_data. TableInfo.Column takes name, type, not-null flag and
        // primary key position, so id is NOT NULL and the only key column (position 1). blob_id is
        // NOT NULL but has position 0, outside the key. The capacity of 7 matches the column
        // count.
        final HashMap<String, TableInfo.Column> _columnsPrpData = new HashMap<String, TableInfo.Column>(7);
        _columnsPrpData.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsPrpData.put("ssid", new TableInfo.Column("ssid", "TEXT", false, 0));
        _columnsPrpData.put("uid", new TableInfo.Column("uid", "TEXT", false, 0));
        _columnsPrpData.put("uid_type", new TableInfo.Column("uid_type", "TEXT", false, 0));
        _columnsPrpData.put("wildcard", new TableInfo.Column("wildcard", "TEXT", false, 0));
        _columnsPrpData.put("blob_id", new TableInfo.Column("blob_id", "INTEGER", true, 0));
        _columnsPrpData.put("method", new TableInfo.Column("method", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysPrpData = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesPrpData = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoPrpData = new TableInfo("prp_data", _columnsPrpData, _foreignKeysPrpData, _indicesPrpData);
        // Reads the layout actually present in the database. Any difference in columns, foreign
        // keys or indices makes equals false, and the open fails with both layouts in the message.
        final TableInfo _existingPrpData = TableInfo.read(_db, "prp_data");
        if (! _infoPrpData.equals(_existingPrpData)) {
          throw new IllegalStateException("Migration didn't properly handle prp_data(com.sollevel.auth.prp.database.PRPData).\n"
                  + " Expected:\n" + _infoPrpData + "\n"
                  + " Found:\n" + _existingPrpData);
        }
        // Same check for prp_config, whose only key column is blob_id.
        final HashMap<String, TableInfo.Column> _columnsPrpConfig = new HashMap<String, TableInfo.Column>(2);
        _columnsPrpConfig.put("blob_id", new TableInfo.Column("blob_id", "INTEGER", true, 1));
        _columnsPrpConfig.put("blob_val", new TableInfo.Column("blob_val", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysPrpConfig = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesPrpConfig = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoPrpConfig = new TableInfo("prp_config", _columnsPrpConfig, _foreignKeysPrpConfig, _indicesPrpConfig);
        final TableInfo _existingPrpConfig = TableInfo.read(_db, "prp_config");
        if (! _infoPrpConfig.equals(_existingPrpConfig)) {
          throw new IllegalStateException("Migration didn't properly handle prp_config(com.sollevel.auth.prp.database.PRPBlobData).\n"
                  + " Expected:\n" + _infoPrpConfig + "\n"
                  + " Found:\n" + _existingPrpConfig);
        }
      }
    }, "d1f96352a0d3aa06116e68ccb7d5c69e", "7336fc1c79f3a4f6c93146777d2e95c6");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    // The factory from the configuration creates the real helper. Its callback is the
    // RoomOpenHelper, which runs the delegate above.
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Both tables are registered, so observers of either one are notified after writes to it.
    return new InvalidationTracker(this, "prp_data","prp_config");
  }

  @Override
  public void clearAllTables() {
    // The deletes, checkpoint and VACUUM below are disk work, and this check keeps them off the
    // main thread.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // Both DELETEs share one transaction. If either throws, setTransactionSuccessful is skipped
      // and endTransaction rolls back both.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `prp_data`");
      _db.execSQL("DELETE FROM `prp_config`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // A full WAL checkpoint moves the deletions from the write-ahead log into the main database
      // file.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // SQLite cannot run VACUUM inside a transaction, so it is skipped when this call ran nested
      // in an outer transaction that is still open.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }
}
