/*
 * Declares the Room database behind the location-service-db file, with one abstract accessor for
 * each of its two DAOs.
 */
package com.bramevel.hotspotfinder;

import android.arch.persistence.room.RoomDatabase;

import com.bramevel.db.dao.LSHotspotDao;
import com.bramevel.db.dao.LSOfflineLocationDao;

public abstract  class AppDatabase  extends RoomDatabase{
    static final String DATABASE_NAME = "location-service-db";
    public abstract LSHotspotDao LSHotspotDao();

    public abstract LSOfflineLocationDao LSOfflineLocationDao();
}
