/*
 * Stores, renames, deletes, lists and counts offline-location rows in the LSOfflineLocation table
 * through Room. The constructor builds one insertion adapter and two shared statements that live
 * as long as this object. Each write method borrows one of them inside its own transaction and
 * hands shared statements back afterwards. Reads go through pooled RoomSQLiteQuery objects and a
 * cursor, and both are released in a finally block, so an exception while mapping rows still frees
 * them.
 */
package com.bramevel.db.dao;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.SharedSQLiteStatement;
import android.database.Cursor;

import com.bramevel.db.entity.LSOfflineLocationEntity;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public class LSOfflineLocationDao_Impl implements LSOfflineLocationDao {
  private final RoomDatabase __db;

  // Compiles the INSERT OR REPLACE statement once and binds each entity into it, so a row whose
  // key already exists is replaced rather than rejected.
  private final EntityInsertionAdapter __insertionAdapterOfLSOfflineLocationEntity;

  private final SharedSQLiteStatement __preparedStmtOfDeleteLSOfflineLocationEntity;

  private final SharedSQLiteStatement __preparedStmtOfUpdateLocationName;

  public LSOfflineLocationDao_Impl(final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfLSOfflineLocationEntity = new EntityInsertionAdapter<LSOfflineLocationEntity>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `LSOfflineLocation`(`key`,`name`,`centerLat`,`centerLong`,`radius`,`size`,`spanLat`,`spanLong`) VALUES (?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, LSOfflineLocationEntity value) {
        // Only key and name are bound as strings or NULL; a null key reaches the NOT NULL key
        // column, which has no default, so the insert is aborted.
        if (value.getKey() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getKey());
        }
        if (value.getName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getName());
        }
        // The remaining six values are passed through bindDouble in the same column order as the
        // INSERT column list.
        stmt.bindDouble(3, value.getCenterLat());
        stmt.bindDouble(4, value.getCenterLong());
        stmt.bindDouble(5, value.getRadius());
        stmt.bindDouble(6, value.getSize());
        stmt.bindDouble(7, value.getSpanLat());
        stmt.bindDouble(8, value.getSpanLong());
      }
    };
    this.__preparedStmtOfDeleteLSOfflineLocationEntity = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // SQLite matches identifiers case-insensitively, so Key here names the key column.
        final String _query = "DELETE FROM LSOfflineLocation WHERE Key= ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateLocationName = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE LSOfflineLocation SET name = ? WHERE Key = ?";
        return _query;
      }
    };
  }

  @Override
  public void insert(final LSOfflineLocationEntity lsOfflineLocation) {
    // setTransactionSuccessful is skipped when the insert throws, so endTransaction then rolls the
    // write back.
    __db.beginTransaction();
    try {
      __insertionAdapterOfLSOfflineLocationEntity.insert(lsOfflineLocation);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insertAll(final List<LSOfflineLocationEntity> lsOfflineLocationArrayList) {
    __db.beginTransaction();
    try {
      // The whole list goes into one transaction: if any item fails, none of the list is kept.
      __insertionAdapterOfLSOfflineLocationEntity.insert(lsOfflineLocationArrayList);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteLSOfflineLocationEntity(final String key) {
    // acquire hands out the shared compiled statement; it is released after endTransaction in the
    // finally block so the next caller can reuse it.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteLSOfflineLocationEntity.acquire();
    __db.beginTransaction();
    try {
      // A null key binds NULL, and Key = NULL matches no row, so nothing is deleted. Because
      // onOpen in AppDatabase_Impl turns foreign keys on, deleting a location also deletes
      // LSHotspot rows whose offlineEntryKey equals its key, through ON DELETE CASCADE.
      if (key == null) {
        _stmt.bindNull(1);
      } else {
        _stmt.bindString(1, key);
      }
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteLSOfflineLocationEntity.release(_stmt);
    }
  }

  @Override
  public void updateLocationName(final String name, final String key) {
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateLocationName.acquire();
    __db.beginTransaction();
    try {
      // Parameter 1 is the new name and parameter 2 the key, in the order of the UPDATE
      // placeholders; a null name clears the name column, and an unknown key updates no row.
      int _argIndex = 1;
      if (name == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, name);
      }
      _argIndex = 2;
      if (key == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, key);
      }
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateLocationName.release(_stmt);
    }
  }

  @Override
  public List<LSOfflineLocationEntity> loadLSOfflineLocations() {
    final String _sql = "SELECT * FROM LSOfflineLocation";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      // Column positions are looked up once before the loop, and getColumnIndexOrThrow fails at
      // once if the result lacks one of the expected columns.
      final int _cursorIndexOfKey = _cursor.getColumnIndexOrThrow("key");
      final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
      final int _cursorIndexOfCenterLat = _cursor.getColumnIndexOrThrow("centerLat");
      final int _cursorIndexOfCenterLong = _cursor.getColumnIndexOrThrow("centerLong");
      final int _cursorIndexOfRadius = _cursor.getColumnIndexOrThrow("radius");
      final int _cursorIndexOfSize = _cursor.getColumnIndexOrThrow("size");
      final int _cursorIndexOfSpanLat = _cursor.getColumnIndexOrThrow("spanLat");
      final int _cursorIndexOfSpanLong = _cursor.getColumnIndexOrThrow("spanLong");
      // getCount sizes the list up front; an empty table yields an empty list, not null.
      final List<LSOfflineLocationEntity> _result = new ArrayList<LSOfflineLocationEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final LSOfflineLocationEntity _item;
        _item = new LSOfflineLocationEntity();
        final String _tmpKey;
        _tmpKey = _cursor.getString(_cursorIndexOfKey);
        _item.setKey(_tmpKey);
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        _item.setName(_tmpName);
        final double _tmpCenterLat;
        _tmpCenterLat = _cursor.getDouble(_cursorIndexOfCenterLat);
        _item.setCenterLat(_tmpCenterLat);
        final double _tmpCenterLong;
        _tmpCenterLong = _cursor.getDouble(_cursorIndexOfCenterLong);
        _item.setCenterLong(_tmpCenterLong);
        final double _tmpRadius;
        _tmpRadius = _cursor.getDouble(_cursorIndexOfRadius);
        _item.setRadius(_tmpRadius);
        final double _tmpSize;
        _tmpSize = _cursor.getDouble(_cursorIndexOfSize);
        _item.setSize(_tmpSize);
        final double _tmpSpanLat;
        _tmpSpanLat = _cursor.getDouble(_cursorIndexOfSpanLat);
        _item.setSpanLat(_tmpSpanLat);
        final double _tmpSpanLong;
        _tmpSpanLong = _cursor.getDouble(_cursorIndexOfSpanLong);
        _item.setSpanLong(_tmpSpanLong);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed and the query returned to Room's pool even when mapping a row throws.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public int getLSOfflineLocationCount() {
    final String _sql = "select COUNT(*) from LSOfflineLocation";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _result;
      // COUNT(*) always produces one row, so moveToFirst normally succeeds and the 0 branch covers
      // only an empty cursor.
      if(_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
