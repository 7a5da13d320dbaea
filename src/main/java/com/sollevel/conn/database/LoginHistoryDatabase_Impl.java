/*
 * Room database implementation for schema version 2 of the single amionHistory table.
 * createOpenHelper wraps a RoomOpenHelper whose delegate creates the table, checks a migrated
 * table against the expected shape, and forwards create and open events to any registered
 * callbacks. The invalidation tracker watches amionHistory. The DAO is built lazily, once per
 * database instance, and shared after that.
 */
package com.sollevel.conn.database;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.db.SupportSQLiteOpenHelper;
import android.arch.persistence.room.DatabaseConfiguration;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomOpenHelper;
import android.arch.persistence.room.util.TableInfo;

import com.sollevel.conn.database.dao.LoginHistoryDao;
import com.sollevel.conn.database.dao.LoginHistoryDaoImpl;

import java.util.HashMap;
import java.util.HashSet;

@SuppressWarnings({"unchecked", "deprecation"})
public class LoginHistoryDatabase_Impl extends LoginHistoryDatabase {
  private volatile LoginHistoryDao _loginHistoryDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Version 2 is the schema version. The two hash strings passed after the delegate are the
    // identity hash and the legacy hash, which RoomOpenHelper checks against room_master_table
    // when the database opens.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(2) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // These columns and NOT NULL flags match the CREATE TABLE in the 1-to-2 migration, so a
        // fresh install and a migrated database end up with the same table shape for
        // validateMigration.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `amionHistory` (`timestamp` INTEGER NOT NULL, `clocHash` TEXT, `klocHash` TEXT, `authMethod` TEXT, `ssid` TEXT, `errorCode` INTEGER NOT NULL, `ttl` INTEGER NOT NULL, PRIMARY KEY(`timestamp`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Row 42 stores the identity hash. It must equal the hash given to RoomOpenHelper, or the
        // database is refused when opened.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"e7a1a5adca57cec16ced529f3f29f230\")");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Only amionHistory is dropped; room_master_table is kept.
        _db.execSQL("DROP TABLE IF EXISTS `amionHistory`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        // mCallbacks is null when no callbacks were added to the builder, so it is checked before
        // looping.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // mDatabase is set before the invalidation tracker and the callbacks run, so they work
        // against the open connection.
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
        // Holds the expected table shape. The last Column argument is the primary-key position: 1
        // for timestamp, 0 for columns outside the key.
        final HashMap<String, TableInfo.Column> _columnsAmionHistory = new HashMap<String, TableInfo.Column>(7);
        _columnsAmionHistory.put("timestamp", new TableInfo.Column("timestamp", "INTEGER", true, 1));
        _columnsAmionHistory.put("clocHash", new TableInfo.Column("clocHash", "TEXT", false, 0));
        _columnsAmionHistory.put("klocHash", new TableInfo.Column("klocHash", "TEXT", false, 0));
        _columnsAmionHistory.put("authMethod", new TableInfo.Column("authMethod", "TEXT", false, 0));
        _columnsAmionHistory.put("ssid", new TableInfo.Column("ssid", "TEXT", false, 0));
        _columnsAmionHistory.put("errorCode", new TableInfo.Column("errorCode", "INTEGER", true, 0));
        _columnsAmionHistory.put("ttl", new TableInfo.Column("ttl", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysAmionHistory = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesAmionHistory = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoAmionHistory = new TableInfo("amionHistory", _columnsAmionHistory, _foreignKeysAmionHistory, _indicesAmionHistory);
        final TableInfo _existingAmionHistory = TableInfo.read(_db, "amionHistory");
        // Any difference in column type, nullability, key, foreign keys or indices makes this
        // throw. For example, if the migrated table left errorCode nullable, the expected
        // notNull=true would not match the found false.
        if (! _infoAmionHistory.equals(_existingAmionHistory)) {
          throw new IllegalStateException("Migration didn't properly handle amionHistory(com.sollevel.conn.database.entity.LoginHistory).\n"
                  + " Expected:\n" + _infoAmionHistory + "\n"
                  + " Found:\n" + _existingAmionHistory);
        }
      }
    }, "e7a1a5adca57cec16ced529f3f29f230", "f0d986593ecf6fcf61913d1f93e00593");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    // The factory from the builder's configuration creates the helper with this database name and
    // open callback.
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Registering amionHistory lets observers hear about writes to that table.
    return new InvalidationTracker(this, "amionHistory");
  }

  @Override
  public void clearAllTables() {
    super.assertNotMainThread();
    // The delete runs in a transaction, and endTransaction in finally rolls it back if the delete
    // throws.
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `amionHistory`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // The WAL checkpoint and VACUUM shrink the file after the rows are removed. VACUUM cannot
      // run inside a transaction, so it is skipped while one is still open.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public LoginHistoryDao getLoginHistoryDao() {
    // Double-checked locking: the volatile field lets the fast path see a fully built DAO, and the
    // synchronized check makes sure only one is created.
    if (_loginHistoryDao != null) {
      return _loginHistoryDao;
    } else {
      synchronized(this) {
        if(_loginHistoryDao == null) {
          _loginHistoryDao = new LoginHistoryDaoImpl(this);
        }
        return _loginHistoryDao;
      }
    }
  }
}
