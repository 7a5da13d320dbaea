/*
 * Runs the SQL for offline hotspots on a RoomDatabase: an insertion adapter built once in the
 * constructor turns each LSHotspotEntity into one INSERT OR REPLACE row, and both queries bind
 * their arguments into a pooled RoomSQLiteQuery and share __readEntities to turn cursor rows back
 * into entities. Insert columns, bind indexes and the entity's fields run in the same order, so
 * adding a column means changing all three together.
 */
package com.bramevel.db.dao;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.database.Cursor;

import com.bramevel.db.entity.LSHotspotEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * Data access for the LSHotspot table, written like LSOfflineLocationDao_Impl: writes run in their
 * own transaction, queries take their values as bound parameters.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public class LSHotspotDao_Impl implements LSHotspotDao {
  // Database that every write and query of this DAO goes through; it is owned by the caller and
  // never closed here.
  private final RoomDatabase __db;

  // Built once; holds the insert SQL and the bind logic, so insertAll only supplies entities.
  private final EntityInsertionAdapter __insertionAdapterOfLSHotspotEntity;

  public LSHotspotDao_Impl(final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfLSHotspotEntity = new EntityInsertionAdapter<LSHotspotEntity>(__db) {
      @Override
      public String createQuery() {
        // uid is the primary key of the whole table, so a hotspot saved again with another area
        // replaces its row and moves to that area, as the location table does with OR REPLACE.
        return "INSERT OR REPLACE INTO `LSHotspot`(`uid`,`city`,`country`,`customerId`,`macAddress`,`mapSearchName`,`mediaAccessType`,`offlineEntryKey`,`popId`,`providerName`,`region`,`siteAddress`,`siteDescription`,`siteName`,`siteType`,`ssid`,`state`,`latitude`,`longitude`,`zomGid`,`distance`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      // Fills the 21 placeholders in the order of createQuery's column list: strings at 1 to 17,
      // then latitude, longitude, zomGid and distance at 18 to 21. Moving a column in the SQL
      // without moving its bind puts values in the wrong columns.
      @Override
      public void bind(SupportSQLiteStatement stmt, LSHotspotEntity value) {
        // bindString is given only non-null values; a null field becomes SQL NULL instead.
        if (value.getUid() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getUid());
        }
        if (value.getCity() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getCity());
        }
        if (value.getCountry() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getCountry());
        }
        if (value.getCustomerId() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getCustomerId());
        }
        if (value.getMacAddress() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getMacAddress());
        }
        if (value.getMapSearchName() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getMapSearchName());
        }
        if (value.getMediaAccessType() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getMediaAccessType());
        }
        if (value.getOfflineEntryKey() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getOfflineEntryKey());
        }
        if (value.getPopId() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getPopId());
        }
        if (value.getProviderName() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getProviderName());
        }
        if (value.getRegion() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getRegion());
        }
        if (value.getSiteAddress() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.getSiteAddress());
        }
        if (value.getSiteDescription() == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, value.getSiteDescription());
        }
        if (value.getSiteName() == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindString(14, value.getSiteName());
        }
        if (value.getSiteType() == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindString(15, value.getSiteType());
        }
        if (value.getSsid() == null) {
          stmt.bindNull(16);
        } else {
          stmt.bindString(16, value.getSsid());
        }
        if (value.getState() == null) {
          stmt.bindNull(17);
        } else {
          stmt.bindString(17, value.getState());
        }
        // Primitive fields are bound directly and never as NULL, so an unset coordinate is stored
        // as 0.0.
        stmt.bindDouble(18, value.getLatitude());
        stmt.bindDouble(19, value.getLongitude());
        // The int zomGid widens to the long that bindLong takes.
        stmt.bindLong(20, value.getZomGid());
        stmt.bindDouble(21, value.getDistance());
      }
    };
  }

  @Override
  public void insertAll(final List<LSHotspotEntity> lsHotspotEntities) {
    // One transaction around the whole list: if any row throws, setTransactionSuccessful is
    // skipped and endTransaction rolls every row back, so a list is saved whole or not at all.
    __db.beginTransaction();
    try {
      // Inserts each entity of the list through the same statement.
      __insertionAdapterOfLSHotspotEntity.insert(lsHotspotEntities);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Bounds are inclusive and compared as plain numbers: with north 52.6, south 52.4, west 13.2 and
  // east 13.5, a row at 52.5, 13.4 matches and one at 52.5, 13.6 does not. A box whose west is
  // greater than its east, as across the 180th meridian, matches no row because no longitude is
  // both >= west and <= east.
  @Override
  public List<LSHotspotEntity> getNearbyHotspots(final double northLat, final double westLong,
      final double southLat, final double eastLong, final String mediaType, final String siteType,
      final int limit) {
    // A NULL type column matches the "%" pattern as the empty string.
    final String _sql = "SELECT * FROM LSHotspot WHERE latitude <= ? AND longitude >= ? AND latitude >= ? AND longitude <= ? AND IFNULL(mediaAccessType, '') LIKE ? AND IFNULL(siteType, '') LIKE ? LIMIT ?";
    // The 7 passed to acquire must equal the number of ? in _sql; the statement comes from Room's
    // pool and is given back by __readEntities.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 7);
    int _argIndex = 1;
    // Bind order follows the SQL: northLat caps latitude from above, westLong bounds longitude
    // from below, then southLat and eastLong.
    _statement.bindDouble(_argIndex, northLat);
    _argIndex = 2;
    _statement.bindDouble(_argIndex, westLong);
    _argIndex = 3;
    _statement.bindDouble(_argIndex, southLat);
    _argIndex = 4;
    _statement.bindDouble(_argIndex, eastLong);
    _argIndex = 5;
    // A null type binds NULL, and LIKE NULL is never true, so the query then returns no rows; pass
    // "%" to match any type.
    if (mediaType == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, mediaType);
    }
    _argIndex = 6;
    if (siteType == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, siteType);
    }
    _argIndex = 7;
    // SQLite reads a negative LIMIT as no limit, and 0 returns no rows.
    _statement.bindLong(_argIndex, limit);
    return __readEntities(_statement);
  }

  @Override
  public List<LSHotspotEntity> getSelectOfflineLSHotSpots(final String query) {
    // The caller supplies any wildcards: "cafe" matches only a whole column equal to it (case
    // aside for ASCII letters), while "%cafe%" matches it anywhere. A row matches if any of the
    // four columns does; a NULL column simply fails its own test.
    final String _sql = "SELECT * FROM LSHotspot WHERE siteName LIKE ? OR siteAddress LIKE ? OR city LIKE ? OR ssid LIKE ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 4);
    // The same value is bound to all four placeholders, 1 to 4.
    for (int _argIndex = 1; _argIndex <= 4; _argIndex++) {
      if (query == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindString(_argIndex, query);
      }
    }
    return __readEntities(_statement);
  }

  // Maps every row of the query's cursor to an LSHotspotEntity and always closes the cursor and
  // releases the statement, even when a column lookup throws; the caller must not reuse the
  // statement afterwards.
  private List<LSHotspotEntity> __readEntities(final RoomSQLiteQuery _statement) {
    final Cursor _cursor = __db.query(_statement);
    try {
      // Column indexes are looked up once before the loop; a missing column throws
      // IllegalArgumentException before any row is read, so SELECT * has to return all 21 names.
      final int _cursorIndexOfUid = _cursor.getColumnIndexOrThrow("uid");
      final int _cursorIndexOfCity = _cursor.getColumnIndexOrThrow("city");
      final int _cursorIndexOfCountry = _cursor.getColumnIndexOrThrow("country");
      final int _cursorIndexOfCustomerId = _cursor.getColumnIndexOrThrow("customerId");
      final int _cursorIndexOfMacAddress = _cursor.getColumnIndexOrThrow("macAddress");
      final int _cursorIndexOfMapSearchName = _cursor.getColumnIndexOrThrow("mapSearchName");
      final int _cursorIndexOfMediaAccessType = _cursor.getColumnIndexOrThrow("mediaAccessType");
      final int _cursorIndexOfOfflineEntryKey = _cursor.getColumnIndexOrThrow("offlineEntryKey");
      final int _cursorIndexOfPopId = _cursor.getColumnIndexOrThrow("popId");
      final int _cursorIndexOfProviderName = _cursor.getColumnIndexOrThrow("providerName");
      final int _cursorIndexOfRegion = _cursor.getColumnIndexOrThrow("region");
      final int _cursorIndexOfSiteAddress = _cursor.getColumnIndexOrThrow("siteAddress");
      final int _cursorIndexOfSiteDescription = _cursor.getColumnIndexOrThrow("siteDescription");
      final int _cursorIndexOfSiteName = _cursor.getColumnIndexOrThrow("siteName");
      final int _cursorIndexOfSiteType = _cursor.getColumnIndexOrThrow("siteType");
      final int _cursorIndexOfSsid = _cursor.getColumnIndexOrThrow("ssid");
      final int _cursorIndexOfState = _cursor.getColumnIndexOrThrow("state");
      final int _cursorIndexOfLatitude = _cursor.getColumnIndexOrThrow("latitude");
      final int _cursorIndexOfLongitude = _cursor.getColumnIndexOrThrow("longitude");
      final int _cursorIndexOfZomGid = _cursor.getColumnIndexOrThrow("zomGid");
      final int _cursorIndexOfDistance = _cursor.getColumnIndexOrThrow("distance");
      // Sized to the row count so the list need not grow while filling.
      final List<LSHotspotEntity> _result = new ArrayList<LSHotspotEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final LSHotspotEntity _item;
        _item = new LSHotspotEntity();
        final String _tmpUid;
        // getString gives null for a NULL column, so null fields saved by bind come back as null.
        _tmpUid = _cursor.getString(_cursorIndexOfUid);
        _item.setUid(_tmpUid);
        final String _tmpCity;
        _tmpCity = _cursor.getString(_cursorIndexOfCity);
        _item.setCity(_tmpCity);
        final String _tmpCountry;
        _tmpCountry = _cursor.getString(_cursorIndexOfCountry);
        _item.setCountry(_tmpCountry);
        final String _tmpCustomerId;
        _tmpCustomerId = _cursor.getString(_cursorIndexOfCustomerId);
        _item.setCustomerId(_tmpCustomerId);
        final String _tmpMacAddress;
        _tmpMacAddress = _cursor.getString(_cursorIndexOfMacAddress);
        _item.setMacAddress(_tmpMacAddress);
        final String _tmpMapSearchName;
        _tmpMapSearchName = _cursor.getString(_cursorIndexOfMapSearchName);
        _item.setMapSearchName(_tmpMapSearchName);
        final String _tmpMediaAccessType;
        _tmpMediaAccessType = _cursor.getString(_cursorIndexOfMediaAccessType);
        _item.setMediaAccessType(_tmpMediaAccessType);
        final String _tmpOfflineEntryKey;
        _tmpOfflineEntryKey = _cursor.getString(_cursorIndexOfOfflineEntryKey);
        _item.setOfflineEntryKey(_tmpOfflineEntryKey);
        final String _tmpPopId;
        _tmpPopId = _cursor.getString(_cursorIndexOfPopId);
        _item.setPopId(_tmpPopId);
        final String _tmpProviderName;
        _tmpProviderName = _cursor.getString(_cursorIndexOfProviderName);
        _item.setProviderName(_tmpProviderName);
        final String _tmpRegion;
        _tmpRegion = _cursor.getString(_cursorIndexOfRegion);
        _item.setRegion(_tmpRegion);
        final String _tmpSiteAddress;
        _tmpSiteAddress = _cursor.getString(_cursorIndexOfSiteAddress);
        _item.setSiteAddress(_tmpSiteAddress);
        final String _tmpSiteDescription;
        _tmpSiteDescription = _cursor.getString(_cursorIndexOfSiteDescription);
        _item.setSiteDescription(_tmpSiteDescription);
        final String _tmpSiteName;
        _tmpSiteName = _cursor.getString(_cursorIndexOfSiteName);
        _item.setSiteName(_tmpSiteName);
        final String _tmpSiteType;
        _tmpSiteType = _cursor.getString(_cursorIndexOfSiteType);
        _item.setSiteType(_tmpSiteType);
        final String _tmpSsid;
        _tmpSsid = _cursor.getString(_cursorIndexOfSsid);
        _item.setSsid(_tmpSsid);
        final String _tmpState;
        _tmpState = _cursor.getString(_cursorIndexOfState);
        _item.setState(_tmpState);
        final double _tmpLatitude;
        _tmpLatitude = _cursor.getDouble(_cursorIndexOfLatitude);
        _item.setLatitude(_tmpLatitude);
        final double _tmpLongitude;
        _tmpLongitude = _cursor.getDouble(_cursorIndexOfLongitude);
        _item.setLongitude(_tmpLongitude);
        final int _tmpZomGid;
        _tmpZomGid = _cursor.getInt(_cursorIndexOfZomGid);
        _item.setZomGid(_tmpZomGid);
        final double _tmpDistance;
        _tmpDistance = _cursor.getDouble(_cursorIndexOfDistance);
        _item.setDistance(_tmpDistance);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor closes before the statement goes back to the pool.
      _cursor.close();
      _statement.release();
    }
  }
}
