/*
 * Robolectric tests of LSCore.initialize. The first starts on an empty app and checks that the
 * location database is created at version 2 with its tables and index, that the finder URL and
 * product name are exposed, and that library logging reaches the app's logger. The second writes a
 * version-1 database by hand with one saved area and one hotspot. It then initializes and polls
 * until both rows can be read again after the upgrade.
 */
package com.bramevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.bramevel.db.entity.LSOfflineLocationEntity;
import com.bramevel.util.ILSLogger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The engine start from LSCore.initialize opens (or migrates) the location database. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LSCoreTest {

    /**
     * Every log level is appended to one list as "tag: msg", so a test can search all library
     * output.
     */
    static final class ListLogger implements ILSLogger {
        final List<String> lines = new ArrayList<>();
        @Override public void v(String tag, String msg) { lines.add(tag + ": " + msg); }
        @Override public void d(String tag, String msg) { lines.add(tag + ": " + msg); }
        @Override public void i(String tag, String msg) { lines.add(tag + ": " + msg); }
        @Override public void e(String tag, String msg) { lines.add(tag + ": " + msg); }
    }

    /**
     * Names come from sqlite_master for both tables and indexes, so an index can be checked
     * alongside the tables.
     */
    private static Set<String> tables(SQLiteDatabase db) {
        Set<String> names = new HashSet<>();
        try (Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type IN ('table','index')", null)) {
            while (c.moveToNext()) names.add(c.getString(0));
        }
        return names;
    }

    @Test
    public void initializeCreatesTheDatabaseAndHandsTheFinderItsServer() {
        Application app = RuntimeEnvironment.getApplication();
        ListLogger logger = new ListLogger();
        LSCore.initialize("key", null, app, logger, "Product");

        File file = app.getDatabasePath("location-service-db");
        // The file must already exist when initialize returns.
        assertTrue(file.exists());
        // The database is opened read-only, so the check cannot change its version or schema.
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY)) {
            assertEquals(2, db.getVersion());
            assertTrue(tables(db).containsAll(java.util.Arrays.asList("LSHotspot", "LSOfflineLocation",
                    "index_LSHotspot_offlineEntryKey")));
        }
        assertEquals("http://127.0.0.1:18080/hotspots/", LSCore.getHotspotFinderUrl());
        assertEquals("Product", LSCore.getProductName());
        // the logging bridge is on: the finder's URL data went to the app's logger
        boolean logged = false;
        // The |= means any single matching line passes, whatever order the lines were logged in.
        for (String line : logger.lines) logged |= line.contains("Nearby Search endpoint = nearby");
        assertTrue(logged);
        // A new database holds no saved offline locations.
        assertTrue(LSCore.getHotspotFinder().getSavedOfflineLocations().isEmpty());
    }

    @Test
    public void version1DatabaseIsMigratedWithItsRows() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File file = app.getDatabasePath("location-service-db");
        // openOrCreateDatabase needs the parent directory, which no earlier open has created.
        file.getParentFile().mkdirs();
        try (SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null)) {
            // Builds the version-1 layout by hand: both tables, the cascading foreign key from
            // LSHotspot.offlineEntryKey to LSOfflineLocation.key, and its index.
            db.execSQL("CREATE TABLE LSOfflineLocation (`key` TEXT NOT NULL, `name` TEXT, `centerLat` REAL NOT NULL, `centerLong` REAL NOT NULL, `radius` REAL NOT NULL, `size` REAL NOT NULL, `spanLat` REAL NOT NULL, `spanLong` REAL NOT NULL, PRIMARY KEY(`key`))");
            db.execSQL("CREATE TABLE LSHotspot (`uid` TEXT NOT NULL, `city` TEXT, `country` TEXT, `customerId` TEXT, `macAddress` TEXT, `mapSearchName` TEXT, `mediaAccessType` TEXT, `offlineEntryKey` TEXT, `popId` TEXT, `providerName` TEXT, `region` TEXT, `siteAddress` TEXT, `siteDescription` TEXT, `siteName` TEXT, `siteType` TEXT, `ssid` TEXT, `state` TEXT, `latitude` REAL NOT NULL, `longitude` REAL NOT NULL, `zomGid` INTEGER NOT NULL, `distance` REAL NOT NULL, PRIMARY KEY(`uid`), FOREIGN KEY(`offlineEntryKey`) REFERENCES `LSOfflineLocation`(`key`) ON DELETE CASCADE)");
            db.execSQL("CREATE INDEX index_LSHotspot_offlineEntryKey ON LSHotspot (`offlineEntryKey`)");
            db.execSQL("INSERT INTO LSOfflineLocation VALUES ('51.5:-0.1', 'Old area', 51.5, -0.1, 30, 0.1, 0, 0)");
            // The hotspot's offlineEntryKey '51.5:-0.1' equals the area's key, so this hotspot
            // belongs to the saved area.
            db.execSQL("INSERT INTO LSHotspot VALUES ('HS-9', 'London', 'GB', null, null, 'Cafe London', 'WIFI', '51.5:-0.1', null, 'Net', 'England', '1 Road', null, 'Cafe', 'RESTAURANT', 'Cafe', 'England', 51.5, -0.1, 0, 0)");
            // Marking the file as version 1 makes the open inside initialize upgrade it.
            db.setVersion(1);
        }

        LSCore.initialize("key", null, app, new ListLogger(), "Product");

        // the rows are copied back by a thread started after the open
        List<LSOfflineLocationEntity> saved = new ArrayList<>();
        int hotspots = -1;
        // Polls up to 100 times at 50 ms (about 5 s) and stops early once the area and at least
        // one hotspot are both visible.
        for (int i = 0; i < 100 && (saved.isEmpty() || hotspots < 1); i++) {
            Thread.sleep(50);
            saved = LSCore.getHotspotFinder().getSavedOfflineLocations();
            // The database is reopened each round so the count sees whatever the copying thread
            // has written by then.
            try (SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
                 Cursor c = db.rawQuery("SELECT COUNT(*) FROM LSHotspot", null)) {
                c.moveToFirst();
                hotspots = c.getInt(0);
            }
        }
        // Exactly one row of each must survive, and the area keeps its name.
        assertEquals(1, saved.size());
        assertEquals("Old area", saved.get(0).getName());
        assertEquals(1, hotspots);
    }
}
