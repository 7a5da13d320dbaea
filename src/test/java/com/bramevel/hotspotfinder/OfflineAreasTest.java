/*
 * Covers offline areas: downloading the hotspots inside a box into the local database, then
 * searching saved areas without the server. Those searches work near a point, by site type and by
 * text. The file also tests refusals for a duplicate area and for too many areas, naming an
 * unnamed area from the Geocoder, upgrading a first-version database, and renaming and deleting.
 * save() drives downloadOfflineLocations, waits for its two statuses and returns the stored entity
 * that later searches read. Several tests write SQL straight into "location-service-db", so they
 * depend on its table names and column order.
 */
package com.bramevel.hotspotfinder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;
import android.location.Address;
import android.location.Geocoder;

import com.bramevel.ILSOfflineDownloadCallback;
import com.bramevel.LSCore;
import com.bramevel.LSHotspot;
import com.bramevel.LSHotspotResponse;
import com.bramevel.db.entity.LSOfflineLocationEntity;
import com.bramevel.hotspotfinder.constants.EnumSearchStatus;
import com.bramevel.hotspotfinder.constants.EnumSiteType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import stubs.server.StubServer;

/** Saving areas for offline use, searching them offline, renaming and deleting them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class OfflineAreasTest {

    /** Central London box: holds six of the stand-in's hotspots. */
    static final double NE_LAT = 51.545, NE_LNG = -0.070, SW_LAT = 51.490, SW_LNG = -0.170;

    /**
     * Collects download statuses with their entity, boxed in arrival order, so tests can read each
     * step with next().
     */
    static final class Downloads implements ILSOfflineDownloadCallback {
        final BlockingQueue<Object[]> queue = new LinkedBlockingQueue<>();

        @Override
        public void onDownloadStatus(int status, LSOfflineLocationEntity entity) {
            queue.add(new Object[]{status, entity});
        }

        Object[] next() throws InterruptedException {
            // Allows 30 seconds per status; a missing status fails the test instead of hanging it.
            Object[] o = queue.poll(30, TimeUnit.SECONDS);
            assertTrue("no download status", o != null);
            return o;
        }
    }

    private Application app;

    @Before
    public void setUp() {
        StubServer.start();
        app = RuntimeEnvironment.getApplication();
        LSCore.initialize("test-key", null, app, HotspotSearchTest.NO_LOG, "Product");
    }

    /**
     * Expects exactly 111 and then 112, and returns the entity carried by the second. Any other
     * sequence fails inside the helper.
     */
    private LSOfflineLocationEntity save(String name) throws InterruptedException {
        Downloads d = new Downloads();
        LSCore.getHotspotFinder().downloadOfflineLocations(NE_LAT, NE_LNG, SW_LAT, SW_LNG, name, d);
        // The entity carried by this first status is not checked.
        assertEquals(111, d.next()[0]);
        Object[] done = d.next();
        assertEquals(112, done[0]);
        return (LSOfflineLocationEntity) done[1];
    }

    /**
     * Also asserts the offline success status and error 0. It sorts the uids, so these checks
     * ignore the order of offline results.
     */
    private static List<String> uids(Object[] step) {
        assertEquals(EnumSearchStatus.OFFLINE_SEARCH_SUCCESS, step[0]);
        assertEquals(0, step[2]);
        List<String> uids = new ArrayList<>();
        for (LSHotspot h : ((LSHotspotResponse) step[1]).getHotspots()) uids.add(h.getUid());
        Collections.sort(uids);
        return uids;
    }

    @Test
    public void aSavedAreaIsSearchedOfflineNearAPointAndByText() throws Exception {
        LSOfflineLocationEntity area = save("Central London");
        // The key is the box centre, written as two Double.toString values joined by a colon,
        // about "51.5175:-0.12". The test builds it with the same expression, so any floating
        // rounding matches.
        assertEquals(Double.toString((NE_LAT + SW_LAT) / 2) + ":" + Double.toString((NE_LNG + SW_LNG) / 2), area.getKey());
        assertEquals("Central London", LSCore.getHotspotFinder().getSavedOfflineLocations().get(0).getName());

        HotspotSearchTest.Steps near = new HotspotSearchTest.Steps();
        // A point near Euston returns the same two hotspots, HS-1001 and HS-1005, that the online
        // box search finds around Euston.
        LSCore.getHotspotFinder().performOfflineQueryByLocation(51.5299, -0.1270, 1, 0, null, null, near);
        assertEquals(java.util.Arrays.asList("HS-1001", "HS-1005"), uids(near.last()));

        HotspotSearchTest.Steps restaurants = new HotspotSearchTest.Steps();
        // At the area's centre, the RESTAURANT filter selects HS-1001 and HS-1006 from the saved
        // rows.
        LSCore.getHotspotFinder().performOfflineQueryByLocation(51.5175, -0.12, 0, 0, EnumSiteType.RESTAURANT, null, restaurants);
        assertEquals(java.util.Arrays.asList("HS-1001", "HS-1006"), uids(restaurants.last()));

        HotspotSearchTest.Steps text = new HotspotSearchTest.Steps();
        // The lower-case query "hotel" finds HS-1002, the hotspot named Riverside Hotel.
        LSCore.getHotspotFinder().searchOfflineDb("hotel", text);
        assertEquals(java.util.Arrays.asList("HS-1002"), uids(text.last()));
    }

    @Test
    public void savingTheSameAreaAgainOrPastTheLimitIsRefused() throws Exception {
        save("Central London");
        Downloads again = new Downloads();
        LSCore.getHotspotFinder().downloadOfflineLocations(NE_LAT, NE_LNG, SW_LAT, SW_LNG, "Other", again);
        Object[] dup = again.next();
        // Downloading the same box under another name is refused with 110. The entity returned is
        // the area already stored, still named Central London, so a duplicate is recognised by its
        // box and not by its name.
        assertEquals(110, dup[0]);
        assertEquals("Central London", ((LSOfflineLocationEntity) dup[1]).getName());

        // Opened without the create flag, so this relies on the database file that LSCore already
        // wrote.
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("location-service-db").getPath(), null,
                SQLiteDatabase.OPEN_READWRITE)) {
            for (int i = 1; i < 25; i++) {
                // Values follow the table's eight columns in order: key, name, centerLat,
                // centerLong, radius, size, spanLat, spanLong. Keys "1:0" to "24:0" never clash
                // with the real area's key, so 25 areas are stored afterwards.
                db.execSQL("INSERT INTO LSOfflineLocation VALUES (?, ?, 0, 0, 30, 0, 0, 0)", new Object[]{i + ":0", "Area " + i});
            }
        }
        Downloads full = new Downloads();
        LSCore.getHotspotFinder().downloadOfflineLocations(48.90, 2.40, 48.85, 2.30, "Paris", full);
        Object[] refused = full.next();
        // With 25 areas stored, a download of a new Paris box is refused with 114 and no entity.
        assertEquals(114, refused[0]);
        assertNull(refused[1]);
    }

    /** Geocoder that knows one district of London and nothing else. */
    @Implements(Geocoder.class)
    public static class LondonGeocoder {
        @Implementation
        protected static boolean isPresent() {
            return true;
        }

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            if (latitude < SW_LAT || latitude > NE_LAT || longitude < SW_LNG || longitude > NE_LNG) {
                return Collections.emptyList();
            }
            Address address = new Address(Locale.UK);
            // The name asserted below, "Bloomsbury, London", joins this sub-locality and the
            // locality with a comma.
            address.setSubLocality("Bloomsbury");
            address.setLocality("London");
            return Collections.singletonList(address);
        }
    }

    @Test
    @Config(shadows = LondonGeocoder.class)
    public void anUnnamedAreaTakesItsNameFromTheGeocoderOrIsSavedWithout() throws Exception {
        // An empty name makes the finder ask the Geocoder for the centre's address.
        assertEquals("Bloomsbury, London", save("").getName());

        Downloads d = new Downloads();
        LSCore.getHotspotFinder().downloadOfflineLocations(48.90, 2.40, 48.85, 2.30, null, d);
        // With a null name and a Paris box outside the Geocoder's district, 102 comes before the
        // usual 111 and 112. The area is still saved, with a null name.
        assertEquals(102, d.next()[0]);
        assertEquals(111, d.next()[0]);
        Object[] done = d.next();
        assertEquals(112, done[0]);
        assertNull(((LSOfflineLocationEntity) done[1]).getName());
    }

    @Test
    public void areasSavedByTheFirstDatabaseVersionSurviveTheUpgrade() throws Exception {
        // Deleted first so the version-1 schema below is created in an empty file.
        app.deleteDatabase("location-service-db");
        try (SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("location-service-db"), null)) {
            db.execSQL("CREATE TABLE LSOfflineLocation (`key` TEXT PRIMARY KEY, name TEXT, centerLat REAL, centerLong REAL,"
                    + " radius REAL, size REAL, spanLat REAL, spanLong REAL)");
            db.execSQL("CREATE TABLE LSHotspot (uid TEXT PRIMARY KEY, city TEXT, country TEXT, customerId TEXT, macAddress TEXT,"
                    + " mapSearchName TEXT, mediaAccessType TEXT, offlineEntryKey TEXT, popId TEXT, providerName TEXT, region TEXT,"
                    + " siteAddress TEXT, siteDescription TEXT, siteName TEXT, siteType TEXT, ssid TEXT, state TEXT, latitude REAL,"
                    + " longitude REAL, zomGid INTEGER, distance REAL)");
            db.execSQL("CREATE INDEX index_LSHotspot_offlineEntryKey ON LSHotspot (offlineEntryKey)");
            db.execSQL("INSERT INTO LSOfflineLocation VALUES ('48.88:2.35', 'Paris', 48.88, 2.35, 30, 0.1, 0, 0)");
            db.execSQL("INSERT INTO LSHotspot (uid, siteName, offlineEntryKey, latitude, longitude, zomGid, distance)"
                    + " VALUES ('HS-3001', 'Gare du Nord Cafe', '48.88:2.35', 48.8809, 2.3553, 0, 0)");
            // a row of the first version without a distance, which the current table no longer takes
            db.execSQL("INSERT INTO LSHotspot (uid, siteName, offlineEntryKey, latitude, longitude, zomGid)"
                    + " VALUES ('HS-3002', 'Hotel Lumiere', '48.88:2.35', 48.876, 2.359, 0)");
            // Marked as version 1, so the next open of this file runs the upgrade path to the
            // current schema.
            db.setVersion(1);
        }
        // Reinitialised after the file is written, so LSCore opens the old database and upgrades
        // it.
        LSCore.initialize("test-key", null, app, HotspotSearchTest.NO_LOG, "Product");
        assertEquals("Paris", LSCore.getHotspotFinder().getSavedOfflineLocations().get(0).getName());
        HotspotSearchTest.Steps text = new HotspotSearchTest.Steps();
        // "Cafe" matches only Gare du Nord Cafe, so this checks only the row that carries a
        // distance.
        LSCore.getHotspotFinder().searchOfflineDb("Cafe", text);
        assertEquals(java.util.Arrays.asList("HS-3001"), uids(text.last()));
    }

    @Test
    public void renamingAndDeletingASavedAreaAlsoDropsItsHotspots() throws Exception {
        LSOfflineLocationEntity area = save("Central London");
        // Renaming is keyed by the area key and reports success as true.
        assertTrue(LSCore.getHotspotFinder().updateOfflineLocationName("Work", area.getKey()));
        assertEquals("Work", LSCore.getHotspotFinder().getSavedOfflineLocations().get(0).getName());

        assertTrue(LSCore.getHotspotFinder().deleteOfflineLocationEntity(area.getKey()));
        assertTrue(LSCore.getHotspotFinder().getSavedOfflineLocations().isEmpty());
        HotspotSearchTest.Steps text = new HotspotSearchTest.Steps();
        // "London" would match the saved Central London hotspots. An empty result shows that
        // deleting the area also removed the hotspot rows tied to its key.
        LSCore.getHotspotFinder().searchOfflineDb("London", text);
        assertTrue(uids(text.last()).isEmpty());
    }
}
