/*
 * Keeps learned geofence areas in one SQLite table named Geofences, where each row holds an id, a
 * serialized set of Wi-Fi POI items (written by GeoUtils.toNetworkInfo, read back by
 * GeoUtils.fromNetworkInfo), a centre point and an lru timestamp. Each data method is synchronized
 * on the instance and gets its connection from the shared DatabaseHelper, so calls on one instance
 * run one after another. The methods that change Wi-Fi data read the stored string, turn it into a
 * HashSet, change the set and write it back, so which items count as the same depends on
 * WifiPoiItem equality. Errors are logged, not thrown, and show up as -1 or as empty or partial
 * lists.
 */
package com.sollevel.osplugin.location.geofence;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.PointF;

import com.sollevel.jsonlog.OmJsonLog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

class GeofenceDatabase {
    private final DatabaseHelper helper;

    GeofenceDatabase(Context context) {
        helper = new DatabaseHelper(context);
    }

    /**
     * Returns the new row id from insertOrThrow, or -1 on any exception. A repeated primary key id
     * counts as an exception, because insertOrThrow throws on constraint conflicts.
     */
    synchronized long insertGeofence(GeofenceArea geofenceArea) {
        long result = -1;
        try {
            SQLiteDatabase db = helper.getWritableDatabase();

            ArrayList<WifiPoiItem> poiItems = new ArrayList<>();
            poiItems.addAll(geofenceArea.getWiFiPoiItems());

            String poiItemString = GeoUtils.toNetworkInfo(poiItems);

            ContentValues contentValues = new ContentValues();
            contentValues.put("id", geofenceArea.getId());
            contentValues.put("network_info", poiItemString);
            contentValues.put("latitude", geofenceArea.getLatitude());
            contentValues.put("longitude", geofenceArea.getLongitude());
            // lru starts out holding the id. updateWifiWeight and removeWifiFromGeofences later
            // overwrite it with the current time in milliseconds. noe is written as 1 here, and no
            // method in this class changes it.
            contentValues.put("lru", geofenceArea.getId());
            contentValues.put("noe", 1);

            result = db.insertOrThrow("Geofences", null, contentValues);
        } catch (Exception ex) {
            OmJsonLog.ActivationLog.e("GeofenceDB", ex.getMessage());
        }
        return result;
    }

    /**
     * Tries the ids in array order and rewrites only the first one that has a stored row, then
     * stops. The result is the row count from db.update, which is 1 for a primary key match. It is
     * -1 when the array is null, when no id has a row, or when an exception occurs.
     */
    synchronized long updateWifiWeight(WifiPoiItem poiItem, String[] geofenceIds) {
        long result = -1;
        Cursor cursor = null;
        try {
            SQLiteDatabase db = helper.getWritableDatabase();

            if (geofenceIds != null) {
                for (String id : geofenceIds) {
                    String whereClause = String.format("%s = ?", "id");
                    // Closes the cursor from the previous id before reusing the variable. The
                    // finally block closes the last one.
                    if (cursor != null) {
                        cursor.close();
                    }
                    cursor = db.query("Geofences",
                            new String[]{"network_info"},
                            whereClause,
                            new String[]{id},
                            null, null, null);

                    if (cursor != null && cursor.moveToFirst()) {
                        String networkInfo = cursor.getString(0);
                        HashSet<WifiPoiItem> poiItems = GeoUtils.fromNetworkInfo(networkInfo);
                        // A stored item equal to the incoming one gets the incoming weight added
                        // to its own, so a stored weight of 3 plus an incoming 2 gives 5. An item
                        // that is not stored yet is added with its own weight.
                        if (poiItems.contains(poiItem)) {
                            for (WifiPoiItem existingItem : poiItems) {
                                if (existingItem.equals(poiItem)) {
                                    existingItem.incrementWeight(poiItem.getWeight());
                                }
                            }
                        } else {
                            poiItems.add(poiItem);
                        }

                        networkInfo = GeoUtils.toNetworkInfo(new ArrayList<>(poiItems));

                        ContentValues contentValues = new ContentValues();
                        contentValues.put("network_info", networkInfo);
                        contentValues.put("lru", System.currentTimeMillis());

                        result = db.update("Geofences",
                                contentValues,
                                whereClause,
                                new String[]{id});
                        // Because of this break, only one geofence takes the weight even when the
                        // device is inside several.
                        break;
                    }
                }
            }
        } catch (Exception ex) {
            OmJsonLog.ActivationLog.e("GeofenceDB", ex.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Filters by a latitude/longitude box around the given point rather than a circle. Corners of
     * the box farther away than radiusInMeters still match. Rows lying exactly on an edge do not
     * match, because the comparisons are strict. The returned areas carry only id and position,
     * with no Wi-Fi items.
     */
    synchronized List<GeofenceArea> queryGeofencesNear(double currentLatitude,
                                                       double currentLongitude,
                                                       int radiusInMeters) {

        Cursor cursor = null;
        List<GeofenceArea> list = new ArrayList<>();
        try {

            PointF[] edges = GeoUtils.getBoundingPoints(currentLatitude, currentLongitude, (double) radiusInMeters);
            // Each bounding point supplies one bound: x is read as latitude and y as longitude.
            // PointF stores floats, so the bounds carry float precision.
            String latMax = String.valueOf(edges[0].x);
            String lonMin = String.valueOf(edges[3].y);
            String latMin = String.valueOf(edges[2].x);
            String lonMax = String.valueOf(edges[1].y);

            SQLiteDatabase db = helper.getReadableDatabase();
            cursor = db.query("Geofences",
                    new String[]{"id", "latitude", "longitude"},
                    "latitude < ? AND longitude > ? AND latitude > ? AND longitude < ? ",
                    new String[]{latMax, lonMin, latMin, lonMax},
                    null, null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String id = cursor.getString(0);
                    double latitude = cursor.getDouble(1);
                    double longitude = cursor.getDouble(2);
                    GeofenceArea area = new GeofenceArea(id, latitude, longitude);
                    list.add(area);
                }
            }
        } catch (Exception ex) {
            OmJsonLog.ActivationLog.e("GeofenceDB", ex.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }

    /**
     * Scans every row and takes the item out of each stored set. A row whose set then becomes
     * empty is deleted, and its id is returned. Any other row is rewritten with a fresh lru, even
     * if it never held the item. A row that was already empty is also deleted and reported.
     */
    synchronized List<String> removeWifiFromGeofences(WifiPoiItem poiItem) {
        List<String> removedIds = new ArrayList<>();
        Cursor cursor = null;
        try {
            SQLiteDatabase db = helper.getWritableDatabase();

            cursor = db.query("Geofences",
                    new String[]{"id", "network_info"},
                    null,
                    null,
                    null, null, null);

            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String id = cursor.getString(0);
                    String networkInfo = cursor.getString(1);

                    HashSet<WifiPoiItem> poiItems = GeoUtils.fromNetworkInfo(networkInfo);
                    if (poiItems.contains(poiItem)) {
                        poiItems.remove(poiItem);
                    }

                    String where = String.format("%s = ?", "id");
                    if (poiItems.size() > 0) {
                        networkInfo = GeoUtils.toNetworkInfo(new ArrayList<>(poiItems));
                        ContentValues contentValues = new ContentValues();
                        contentValues.put("network_info", networkInfo);
                        contentValues.put("lru", System.currentTimeMillis());
                        db.update("Geofences",
                                contentValues,
                                where,
                                new String[]{id});
                    } else {
                        db.delete("Geofences",
                                where,
                                new String[]{id});
                        removedIds.add(id);
                    }
                }
            }
        } catch (Exception ex) {
            OmJsonLog.ActivationLog.e("GeofenceDB", ex.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return removedIds;
    }

    /**
     * Collects the union of the Wi-Fi items stored for the given ids. Ids with no row are skipped.
     */
    synchronized List<WifiPoiItem> queryWifiPoiItems(String[] geofenceIds) {
        Cursor cursor = null;
        HashSet<WifiPoiItem> poiItems = new HashSet<>();
        try {
            SQLiteDatabase db = helper.getWritableDatabase();
            if (geofenceIds != null) {
                for (String id : geofenceIds) {
                    String whereClause = String.format("%s = ?", "id");
                    if (cursor != null) {
                        cursor.close();
                    }
                    cursor = db.query("Geofences",
                            new String[]{"network_info"},
                            whereClause,
                            new String[]{id},
                            null, null, null);

                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            String networkInfo = cursor.getString(0);
                            // HashSet.addAll keeps an element that is already present. When the
                            // same Wi-Fi is stored under several ids, the instance (and weight)
                            // from the earliest id in the array is the one kept.
                            poiItems.addAll(GeoUtils.fromNetworkInfo(networkInfo));
                        }
                    }
                }
            }
        } catch (Exception ex) {
            OmJsonLog.ActivationLog.e("GeofenceDB", ex.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return new ArrayList<>(poiItems);
    }

    /**
     * Schema version 1, with an empty onUpgrade. If the version number is raised, the existing
     * table stays as it is.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, "geofence.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            try {
                // The declared types "long" and "int" give the columns NUMERIC and INTEGER
                // affinity in SQLite, so coordinates are kept as REAL values and read back with
                // getDouble. If creation fails, the exception is only logged, and every later
                // query fails and logs.
                db.execSQL("create table Geofences(id char(100) primary key, network_info text,latitude long,longitude long,lru long,noe int);");
            } catch (Exception ex) {
                OmJsonLog.ActivationLog.e("GeofenceDB", ex.getMessage());
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
