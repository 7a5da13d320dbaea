/*
 * Exercises the hotspot finder's online searches against StubServer: nearby at a given point or at
 * the device's fix, bounding box and cluster. It asserts the order of search statuses, the hotspot
 * uids returned and the numeric error code of each kind of failure. Each test passes a Steps
 * collector to a finder method, and Steps.last drains the callbacks in arrival order until a
 * terminal status. setUp starts the server and reinitialises LSCore before every test. Tests that
 * need their own key, location helper or URLs build an LSHotspotFinder and call setUrlData on it
 * before searching.
 */
package com.bramevel.hotspotfinder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.net.ConnectivityManager;

import com.bramevel.ILSHotspotResponseCallback;
import com.bramevel.LSCluster;
import com.bramevel.LSCore;
import com.bramevel.LSHotspot;
import com.bramevel.LSHotspotResponse;
import com.bramevel.hotspotfinder.constants.EnumSearchStatus;
import com.bramevel.hotspotfinder.constants.EnumSiteType;
import com.bramevel.location.LSLocationHelper;
import com.bramevel.location.LSLocationListener;
import com.bramevel.util.ILSLogger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import stubs.server.StubServer;

/** Online nearby, box and cluster searches against the stand-in server, and their error codes. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HotspotSearchTest {

    /**
     * Serves both as the centre of the point searches and as the fix that FixedLocationHelper
     * reports, so searches made either way look at the same spot.
     */
    static final double LONDON_LAT = 51.5074, LONDON_LNG = -0.1278;

    /** Collects the callbacks, which arrive on the finder's worker threads. */
    static final class Steps implements ILSHotspotResponseCallback {
        /**
         * Unbounded queue: the finder's threads add to it while the test thread polls it, so no
         * callback is lost or blocks the producer.
         */
        final BlockingQueue<Object[]> queue = new LinkedBlockingQueue<>();
        /**
         * Only the test thread touches this list, inside last(). It records every status consumed,
         * including the final one, so tests can compare the whole sequence.
         */
        final List<EnumSearchStatus> statuses = new ArrayList<>();

        @Override
        public void onHotspotResponse(EnumSearchStatus status, LSHotspotResponse response, int error) {
            // Packs status, response and error at indexes 0, 1 and 2, which the tests read by
            // position. The int error is boxed to an Integer, so assertEquals(101, step[2])
            // compares Integer with Integer.
            queue.add(new Object[]{status, response, error});
        }

        /** Waits for the final callback (success or failure) and returns it. */
        Object[] last() throws InterruptedException {
            while (true) {
                // Allows 30 seconds per callback rather than for the whole search. If nothing
                // arrives, the assertion message lists the statuses seen so far.
                Object[] step = queue.poll(30, TimeUnit.SECONDS);
                assertNotNull("no final callback; steps so far " + statuses, step);
                EnumSearchStatus s = (EnumSearchStatus) step[0];
                statuses.add(s);
                // Stops at any of three terminal statuses and loops over intermediate ones such as
                // LOCATION_FOUND. Anything queued after the terminal status is left unread.
                if (s == EnumSearchStatus.HOTSPOT_SEARCH_SUCCESS || s == EnumSearchStatus.HOTSPOT_SEARCH_FAILED
                        || s == EnumSearchStatus.OFFLINE_SEARCH_SUCCESS) {
                    return step;
                }
            }
        }
    }

    /**
     * Logger that discards every message; the other test classes reuse it when initialising
     * LSCore.
     */
    static final ILSLogger NO_LOG = new ILSLogger() {
        @Override public void v(String t, String m) { }
        @Override public void d(String t, String m) { }
        @Override public void i(String t, String m) { }
        @Override public void e(String t, String m) { }
    };

    /** A location helper whose fix comes at once, as the fused provider's would (no Play services here). */
    static final class FixedLocationHelper extends LSLocationHelper {
        FixedLocationHelper(Context context) {
            super(context);
        }

        /**
         * Ignores isMonoUpdate and calls the listener synchronously on the caller's thread, so the
         * fix has been delivered before registerListener returns.
         */
        @Override
        public void registerListener(boolean isMonoUpdate, LSLocationListener listener) {
            Location fix = new Location("fused");
            fix.setLatitude(LONDON_LAT);
            fix.setLongitude(LONDON_LNG);
            listener.onLocationChanged(fix);
        }
    }

    private Application app;

    @Before
    public void setUp() {
        // Started before every test; the base URL used below comes from StubServer.BASE_URL.
        StubServer.start();
        app = RuntimeEnvironment.getApplication();
        // Reinitialised per test so LSCore.getHotspotFinder() starts each test from the same key
        // and logger.
        LSCore.initialize("test-key", null, app, NO_LOG, "Product");
    }

    /**
     * Keeps the response's order, so the list assertions below also check the ranking of the
     * results.
     */
    private static List<String> uids(LSHotspotResponse response) {
        List<String> uids = new ArrayList<>();
        for (LSHotspot h : response.getHotspots()) uids.add(h.getUid());
        return uids;
    }

    @Test
    public void nearbySearchAtAGivenPointReturnsTheNearestHotspots() throws Exception {
        Steps steps = new Steps();
        // Radius 50 and limit 3. The next test, with radius 2 and limit 10, returns five uids
        // whose first three are these same three. That shows results come nearest first and are
        // cut to the fourth argument.
        LSCore.getHotspotFinder().performNearbyQueryByLocation(LONDON_LAT, LONDON_LNG, 50, 3, null, null, steps);
        Object[] last = steps.last();
        // No INITIATING_LOCATION_REQUEST appears, because the coordinates are given and the
        // sequence starts at LOCATION_FOUND.
        assertEquals(Arrays.asList(EnumSearchStatus.LOCATION_FOUND, EnumSearchStatus.INITIATING_ONLINE_SEARCH,
                EnumSearchStatus.PROCESSING_RESPONSE, EnumSearchStatus.HOTSPOT_SEARCH_SUCCESS), steps.statuses);
        LSHotspotResponse response = (LSHotspotResponse) last[1];
        assertEquals(LSHotspotResponse.HotspotResponseType.HOTSPOT, response.getResponseType());
        assertEquals(Arrays.asList("HS-1002", "HS-1003", "HS-1005"), uids(response));
        assertEquals("Riverside Hotel", response.getHotspots().get(0).getSiteName());
    }

    @Test
    public void nearbySearchAtAGivenPointKeepsToTheRadiusAsked() throws Exception {
        Steps steps = new Steps();
        // Even with a limit of 10, only five hotspots lie within radius 2 of the point.
        LSCore.getHotspotFinder().performNearbyQueryByLocation(LONDON_LAT, LONDON_LNG, 2, 10, null, null, steps);
        assertEquals(Arrays.asList("HS-1002", "HS-1003", "HS-1005", "HS-1001", "HS-1004"),
                uids((LSHotspotResponse) steps.last()[1]));
    }

    @Test
    public void nearbySearchAtTheUsersFixAsksForTheLocationFirst() throws Exception {
        // With fine location granted, the finder asks its location helper for a fix, which
        // FixedLocationHelper supplies at once.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LSHotspotFinder finder = new LSHotspotFinder(app, "test-key", "cid-1", new FixedLocationHelper(app));
        // The second argument names the path used by nearby searches and the third the path used
        // by cluster searches. The failure test below relies on this pairing.
        finder.setUrlData(StubServer.BASE_URL + "/hotspots/", "nearby", "cluster");
        Steps steps = new Steps();
        // The HOTEL filter keeps only HS-1002, the hotspot named Riverside Hotel in the first
        // test.
        finder.performNearbyOnlineQuery(5, 10, EnumSiteType.HOTEL, null, steps);
        Object[] last = steps.last();
        // Unlike a point search, the sequence opens with INITIATING_LOCATION_REQUEST before
        // LOCATION_FOUND.
        assertEquals(Arrays.asList(EnumSearchStatus.INITIATING_LOCATION_REQUEST, EnumSearchStatus.LOCATION_FOUND,
                EnumSearchStatus.INITIATING_ONLINE_SEARCH, EnumSearchStatus.PROCESSING_RESPONSE,
                EnumSearchStatus.HOTSPOT_SEARCH_SUCCESS), steps.statuses);
        assertEquals(Arrays.asList("HS-1002"), uids((LSHotspotResponse) last[1]));
    }

    @Test
    public void withoutLocationPermissionAndNoOneToAskTheSearchFailsWith101() throws Exception {
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Permission is denied and the third constructor argument is null. Per the test's name,
        // the finder then has no one to ask for permission, so it reports 101 instead of
        // searching.
        LSHotspotFinder finder = new LSHotspotFinder(app, "test-key", null, new FixedLocationHelper(app));
        finder.setUrlData(StubServer.BASE_URL + "/hotspots/", "nearby", "cluster");
        Steps steps = new Steps();
        finder.performNearbyOnlineQuery(5, 10, null, null, steps);
        assertEquals(101, steps.last()[2]);
    }

    @Test
    public void boxSearchFindsTheHotspotsAroundTheBoxCentre() throws Exception {
        Steps steps = new Steps();
        // a box of about 2 km around Euston: only the two hotspots there lie within its half diagonal
        LSCore.getHotspotFinder().initiateBoundSearch(51.5390, -0.1110, 51.5210, -0.1400, steps, 200);
        Object[] last = steps.last();
        assertEquals(EnumSearchStatus.HOTSPOT_SEARCH_SUCCESS, last[0]);
        assertEquals(Arrays.asList("HS-1005", "HS-1001"), uids((LSHotspotResponse) last[1]));
    }

    @Test
    public void clusterSearchGroupsAWideBoxAndListsANarrowOne() throws Exception {
        Steps wide = new Steps();
        // A box 0.2 degrees of latitude by 0.6 of longitude comes back as clusters. Their sizes
        // must add up to 7, so every hotspot in the box is counted exactly once.
        LSCore.getHotspotFinder().performClusterQuery(51.60, 0.0, 51.40, -0.60, wide);
        LSHotspotResponse clusters = (LSHotspotResponse) wide.last()[1];
        assertEquals(LSHotspotResponse.HotspotResponseType.CLUSTER, clusters.getResponseType());
        int total = 0;
        for (LSCluster c : clusters.getClusters()) {
            total += c.getSize();
            assertTrue(c.getCentroid().getLatitude() > 51.4 && c.getCentroid().getLatitude() < 51.6);
            // A cluster of size 1 carries its single hotspot.
            if (c.getSize() == 1) assertNotNull(c.getHotspot().getUid());
        }
        assertEquals(7, total);

        Steps narrow = new Steps();
        // A box of 0.05 by 0.10 degrees comes back as a plain hotspot list of two entries, so the
        // box size decides the response type.
        LSCore.getHotspotFinder().performClusterQuery(48.90, 2.40, 48.85, 2.30, narrow);
        LSHotspotResponse hotspots = (LSHotspotResponse) narrow.last()[1];
        assertEquals(LSHotspotResponse.HotspotResponseType.HOTSPOT, hotspots.getResponseType());
        assertEquals(2, hotspots.getHotspots().size());
    }

    @Test
    public void searchesFailWithTheCodeOfWhatWentWrong() throws Exception {
        // refused key: 403 -> 106
        LSHotspotFinder finder = new LSHotspotFinder(app, "", null, new FixedLocationHelper(app));
        finder.setUrlData(StubServer.BASE_URL + "/hotspots/", "nearby", "cluster");
        Steps refused = new Steps();
        finder.performNearbyQueryByLocation(LONDON_LAT, LONDON_LNG, 30, 5, null, null, refused);
        Object[] last = refused.last();
        assertEquals(106, last[2]);
        // A failed search passes a null response alongside the error code.
        assertNull(last[1]);
        Steps refusedCluster = new Steps();
        finder.performClusterQuery(51.6, 0, 51.4, -0.6, refusedCluster);
        assertEquals(106, refusedCluster.last()[2]);

        // a body that is not the expected array (a Places reply) -> 108; another HTTP error -> 104
        finder = new LSHotspotFinder(app, "test-key", null, new FixedLocationHelper(app));
        // With these paths, nearby searches reach an endpoint whose JSON is not the expected
        // array, and cluster searches reach a path the server does not serve.
        finder.setUrlData(StubServer.BASE_URL + "/hotspots/", "place/details/json", "nowhere");
        Steps badBody = new Steps();
        finder.performNearbyQueryByLocation(LONDON_LAT, LONDON_LNG, 30, 5, null, null, badBody);
        assertEquals(108, badBody.last()[2]);
        Steps notFound = new Steps();
        finder.performClusterQuery(51.6, 0, 51.4, -0.6, notFound);
        assertEquals(104, notFound.last()[2]);

        // no server answering -> 104
        finder.setUrlData("http://127.0.0.1:1/hotspots/", "nearby", "cluster");
        Steps unreachable = new Steps();
        finder.performNearbyQueryByLocation(LONDON_LAT, LONDON_LNG, 30, 5, null, null, unreachable);
        assertEquals(104, unreachable.last()[2]);
        Steps unreachableCluster = new Steps();
        finder.performClusterQuery(51.6, 0, 51.4, -0.6, unreachableCluster);
        assertEquals(104, unreachableCluster.last()[2]);

        // no network -> 103, before any request
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Robolectric's ConnectivityManager then reports no active network.
        shadowOf(cm).setActiveNetworkInfo(null);
        Steps offline = new Steps();
        // Uses LSCore's finder rather than the local one with the unreachable URL. No request is
        // sent, so the URL plays no part in the result.
        LSCore.getHotspotFinder().performNearbyQueryByLocation(LONDON_LAT, LONDON_LNG, 30, 5, null, null, offline);
        assertEquals(103, offline.last()[2]);
        // Goes straight from LOCATION_FOUND to failure, with no INITIATING_ONLINE_SEARCH, which
        // shows the network check comes before any request.
        assertEquals(Arrays.asList(EnumSearchStatus.LOCATION_FOUND, EnumSearchStatus.HOTSPOT_SEARCH_FAILED),
                offline.statuses);
    }
}
