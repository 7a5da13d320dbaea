/*
 * Maps LoginHistory objects to and from the amionHistory table. Writes use prepared statements
 * that are built once per DAO and reused, and each write runs in its own transaction that rolls
 * back if it throws. Reads borrow a pooled RoomSQLiteQuery, read rows through a cursor, and close
 * the cursor and release the query in finally, even when an error is thrown.
 */
package com.sollevel.conn.database.dao;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.SharedSQLiteStatement;
import android.database.Cursor;

import com.sollevel.conn.database.history.LoginHistory;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public class LoginHistoryDaoImpl implements LoginHistoryDao {
  private final RoomDatabase __db;

  // INSERT OR REPLACE, with timestamp as the primary key, means a second entry with the same
  // timestamp overwrites the earlier row instead of failing.
  private final EntityInsertionAdapter __insertionAdapterOfLoginHistory;

  // Used by deleteExpiredEntries.
  private final SharedSQLiteStatement __deletionAdapterOfLoginHistory;

  // Used by deleteLowPrioErrorCodes.
  private final SharedSQLiteStatement __deletionAdapterOfLoginHistory_1;

  private final SharedSQLiteStatement __deletionAdapterOfLoginHistory_2;

  public LoginHistoryDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfLoginHistory = new EntityInsertionAdapter<LoginHistory>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `amionHistory`(`timestamp`,`clocHash`,`klocHash`,`authMethod`,`ssid`,`errorCode`,`ttl`) VALUES (?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, LoginHistory value) {
        // Bind positions 1 to 7 must follow the column order in createQuery. The primitive fields
        // are bound directly; each text field is bound as SQL NULL when it is null.
        stmt.bindLong(1, value.getTimestamp());
        if (value.getClocHash() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getClocHash());
        }
        if (value.getKlocHash() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getKlocHash());
        }
        if (value.getAuthMethod() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getAuthMethod());
        }
        if (value.getSsid() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getSsid());
        }
        stmt.bindLong(6, value.getErrorCode());
        stmt.bindLong(7, value.getTtl());
      }
    };
    this.__deletionAdapterOfLoginHistory = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "delete from amionHistory where ttl < ?";
      }
    };
    this.__deletionAdapterOfLoginHistory_1 = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "delete from amionHistory where errorCode = ?";
      }
    };
    this.__deletionAdapterOfLoginHistory_2 = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "delete from amionHistory";
      }
    };
  }

  @Override
  public void insertHistory(LoginHistory loginHistory) {
    // If insert throws, setTransactionSuccessful is skipped, so endTransaction rolls the insert
    // back.
    __db.beginTransaction();
    try {
      __insertionAdapterOfLoginHistory.insert(loginHistory);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteExpiredEntries(long ttl) {
    // acquire hands out the shared compiled statement, and release in finally returns it so later
    // calls can reuse it.
    final SupportSQLiteStatement _stmt = __deletionAdapterOfLoginHistory.acquire();
    __db.beginTransaction();
    try {
      int _argIndex = 1;
      // The comparison is strict: with ttl 1000, rows with ttl 999 are deleted and rows with ttl
      // 1000 are kept.
      _stmt.bindLong(_argIndex, ttl);
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __deletionAdapterOfLoginHistory.release(_stmt);
    }
  }

  @Override
  public void deleteLowPrioErrorCodes(int errorCode) {
    final SupportSQLiteStatement _stmt = __deletionAdapterOfLoginHistory_1.acquire();
    __db.beginTransaction();
    try {
      int _argIndex = 1;
      // Deletes every row with exactly this code. The database manager calls it with 18100 once
      // the database file reaches the configured size limit.
      _stmt.bindLong(_argIndex, errorCode);
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __deletionAdapterOfLoginHistory_1.release(_stmt);
    }
  }

  @Override
  public int getAllCount() {
    final String _sql = "select COUNT(*) from amionHistory";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _result;
      // COUNT(*) always returns one row, so the 0 fallback applies only if the cursor has no row
      // at all.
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

  @Override
  public List<LoginHistory> getLoginHistory(String klocSSID, String authMethod) {
    // With SQL equality, a null ssid or authMethod bound here matches no row, so a null argument
    // returns an empty list.
    final String _sql = "select * from amionHistory where ssid = ? and authMethod =? ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (klocSSID == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, klocSSID);
    }
    _argIndex = 2;
    if (authMethod == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, authMethod);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      // Column indices are looked up by name once, before the loop. getColumnIndexOrThrow throws
      // if a column is missing.
      final int _cursorIndexOfTimestamp = _cursor.getColumnIndexOrThrow("timestamp");
      final int _cursorIndexOfClocHash = _cursor.getColumnIndexOrThrow("clocHash");
      final int _cursorIndexOfKlocHash = _cursor.getColumnIndexOrThrow("klocHash");
      final int _cursorIndexOfAuthMethod = _cursor.getColumnIndexOrThrow("authMethod");
      final int _cursorIndexOfSsid = _cursor.getColumnIndexOrThrow("ssid");
      final int _cursorIndexOfErrorCode = _cursor.getColumnIndexOrThrow("errorCode");
      final int _cursorIndexOfTtl = _cursor.getColumnIndexOrThrow("ttl");
      // The list is sized to the cursor's row count, so it does not need to grow while rows are
      // added.
      final List<LoginHistory> _result = new ArrayList<LoginHistory>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final LoginHistory _item;
        final long _tmpTimestamp;
        _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
        final String _tmpClocHash;
        _tmpClocHash = _cursor.getString(_cursorIndexOfClocHash);
        final String _tmpKlocHash;
        _tmpKlocHash = _cursor.getString(_cursorIndexOfKlocHash);
        final String _tmpAuthMethod;
        _tmpAuthMethod = _cursor.getString(_cursorIndexOfAuthMethod);
        final String _tmpSsid;
        _tmpSsid = _cursor.getString(_cursorIndexOfSsid);
        final int _tmpErrorCode;
        _tmpErrorCode = _cursor.getInt(_cursorIndexOfErrorCode);
        final long _tmpTtl;
        _tmpTtl = _cursor.getLong(_cursorIndexOfTtl);
        // The constructor takes its arguments in a different order from the table: ssid,
        // authMethod, timestamp, ttl, errorCode, clocHash, klocHash.
        _item = new LoginHistory(_tmpSsid,_tmpAuthMethod,_tmpTimestamp,_tmpTtl,_tmpErrorCode,_tmpClocHash,_tmpKlocHash);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
