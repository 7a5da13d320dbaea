/*
 * Drives MapsActivity end to end under Robolectric with native graphics, fine location granted and
 * Play services reported present. Camera moves trigger searches whose markers and list follow the
 * results. Tapping a marker fills the details sheet with Places data after the map key is fetched,
 * and the action buttons start the matching intents. The search box geocodes a place name, and
 * offline the screen lists saved areas and clears its message once online results arrive. waitFor
 * polls ConnTestSupport.await while the work runs on other threads.
 */
package com.bramevel.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.location.Location;
import android.location.LocationManager;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SearchView;
import android.widget.TextView;

import com.bramevel.LSCore;
import com.bramevel.LSHotspot;
import com.bramevel.location.LSLocationHelperTest;
import com.bramevel.ui.R;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.sollevel.conn.ConnTestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Callable;

import stubs.server.StubServer;

/** The map screen searches on camera idle, shows markers and the list, and a tap opens the details with Places data; results clear the offline message. */
@SuppressWarnings("unchecked")
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = LSLocationHelperTest.PlayServicesPresent.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapsActivityTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Reuses a no-op logger from another test class.
        LSCore.initialize("test-key", null, app, ReportProblemActivityTest.NO_LOG, "Product");
        // no Google key yet
        HotspotDataStore.mGoogleAPIKey = null;
        // HotspotDataStore keeps the key and a cached record in static fields. Clearing both makes
        // each test start without a key, so the tap test goes through the key fetch.
        HotspotDataStore.mHotspotGPRecord = null;
    }

    /** Runs the main looper until the condition holds (work happens on worker threads meanwhile). */
    private static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // Gives each condition up to ten seconds and names it in the failure message.
        if (!ConnTestSupport.await(condition, 10_000)) throw new AssertionError("timed out waiting for " + what);
    }

    /**
     * Considers only markers tagged with an LSHotspot. It returns null when none matches, so
     * waitFor can keep polling until the marker appears.
     */
    private static Marker markerOf(GoogleMap map, String uid) {
        for (Marker m : map.getMarkers()) {
            if (m.getTag() instanceof LSHotspot && uid.equals(((LSHotspot) m.getTag()).getUid())) return m;
        }
        return null;
    }

    /**
     * Projects the marker's position to screen pixels, then sends down and up events 50 ms apart
     * at that point, which the map sees as a tap.
     */
    private static void tap(View mapView, GoogleMap map, Marker marker) {
        Point p = map.getProjection().toScreenLocation(marker.getPosition());
        long t = SystemClock.uptimeMillis();
        mapView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
        mapView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p.x, p.y, 0));
    }

    private void resolvable(Intent intent) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        // Uses the intent's own package when it has one; otherwise a placeholder package.
        info.activityInfo.packageName = intent.getPackage() != null ? intent.getPackage() : "com.example.handler";
        info.activityInfo.name = "Handler";
        // Registers the intent with Robolectric's package manager, so it resolves to a handler
        // when the screen starts it.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    @Test
    public void cameraIdleSearchesAndATappedHotspotShowsItsPlaceDetailsAndActions() throws Exception {
        final MapsActivity activity = Robolectric.buildActivity(MapsActivity.class).setup().get();
        final SupportMapFragment fragment = (SupportMapFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.mapContainer);
        assertNotNull(fragment);
        final GoogleMap[] map = new GoogleMap[1];
        fragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map[0] = googleMap;
            }
        });
        // The map arrives asynchronously, so the test waits before moving the camera.
        waitFor("the map", () -> map[0] != null);

        // moving the camera over central London: on idle the screen searches the visible box
        map[0].moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(51.5074, -0.1278), 13));
        waitFor("hotspot markers", () -> markerOf(map[0], "HS-1002") != null);
        Set<String> shown = new HashSet<>();
        for (Marker m : map[0].getMarkers()) if (m.getTag() instanceof LSHotspot) shown.add(((LSHotspot) m.getTag()).getUid());
        // The visible London area must include HS-1003 and leave out HS-2001 and HS-3001. HS-3001
        // is a Paris hotspot in the offline tests below.
        assertTrue(shown.toString(), shown.contains("HS-1003") && !shown.contains("HS-2001") && !shown.contains("HS-3001"));
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.hotspotList);
        // Each hotspot marker has one list row, so the row count must equal the number of distinct
        // uids on the map.
        waitFor("the list", () -> list.getAdapter().getItemCount() == shown.size());

        // first tap: details sheet; Places refuses the missing key, so the key is fetched from the hotspot server and
        // the lookup sent again: basic search, details, phone and website
        tap(fragment.getView(), map[0], markerOf(map[0], "HS-1002"));
        // The key the Places lookup needs is the server's MAP_KEY, stored in HotspotDataStore.
        waitFor("the API key", () -> HotspotSearchStub_KEY.equals(HotspotDataStore.mGoogleAPIKey));
        assertEquals("Riverside Hotel", ((TextView) activity.findViewById(R.id.txtHeaderSiteName)).getText().toString());
        // The phone number and the web-link label appear only after the Places details are loaded,
        // so the test waits for both.
        waitFor("place details on the sheet", () -> "+44 20 7000 1002".equals(((TextView) activity.findViewById(R.id.call)).getText().toString())
                && activity.getString(R.string.ls_weblink).equals(((TextView) activity.findViewById(R.id.visitWebsite)).getText().toString()));
        // the first photo replaces the default one (decoded from its drawable); the markers' icons are bitmaps
        waitFor("the place photos", () -> activity.findViewById(R.id.tab_layout).getVisibility() == View.VISIBLE);
        // Decoding the marker icon's resource shows it refers to a real bitmap resource.
        assertNotNull(BitmapFactory.decodeResource(activity.getResources(), markerOf(map[0], "HS-1002").getIcon().getResourceId()));

        ShadowActivity shadow = shadowOf(activity);
        Intent dial = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:+44 20 7000 1002"));
        resolvable(dial);
        activity.findViewById(R.id.call).performClick();
        // getNextStartedActivity removes the intent it returns, so each later call sees only the
        // next one started.
        Intent started = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, started.getAction());
        assertEquals("tel:+44 20 7000 1002", started.getDataString());

        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://riverside.example/"));
        resolvable(web);
        activity.findViewById(R.id.visitWebsite).performClick();
        assertEquals("http://riverside.example/", shadow.getNextStartedActivity().getDataString());

        // The directions intent targets the tapped hotspot's coordinates and is bound to the
        // Google Maps package.
        Intent directions = new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=51.508,-0.118"))
                .setPackage("com.google.android.apps.maps");
        resolvable(directions);
        activity.findViewById(R.id.get_directions).performClick();
        started = shadow.getNextStartedActivity();
        assertEquals("google.navigation:q=51.508,-0.118", started.getDataString());
        assertEquals("com.google.android.apps.maps", started.getPackage());

        activity.findViewById(R.id.report).performClick();
        started = shadow.getNextStartedActivity();
        assertEquals(new ComponentName(app, ReportProblemActivity.class), started.getComponent());
        // The report screen receives the hotspot as Gson JSON under the "LSHOTSPOT" extra.
        assertEquals("HS-1002", new com.google.gson.Gson().fromJson(started.getStringExtra("LSHOTSPOT"), LSHotspot.class).getUid());
    }

    /** Geocoder that knows one place by name. */
    @Implements(Geocoder.class)
    public static class PlaceGeocoder {
        @Implementation
        protected static boolean isPresent() {
            return true;
        }

        @Implementation
        protected List<Address> getFromLocationName(String locationName, int maxResults) {
            // Matches the name without regard to case and answers nothing for any other, which the
            // test uses for its not-found case.
            if (!"Gare du Nord".equalsIgnoreCase(locationName)) {
                return Collections.emptyList();
            }
            Address address = new Address(Locale.FRANCE);
            address.setLatitude(48.8809);
            address.setLongitude(2.3553);
            return Collections.singletonList(address);
        }
    }

    @Test
    @Config(shadows = PlaceGeocoder.class)
    public void theSearchBoxMovesTheMapToThePlaceFoundAndSearchesThere() throws Exception {
        final MapsActivity activity = Robolectric.buildActivity(MapsActivity.class).setup().get();
        final GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.mapContainer))
                .getMapAsync(googleMap -> map[0] = googleMap);
        waitFor("the map", () -> map[0] != null);

        SearchView searchView = (SearchView) activity.findViewById(R.id.searchView);
        // true submits the query as if the user pressed search.
        searchView.setQuery("Gare du Nord", true);
        waitFor("the Paris hotspots", () -> markerOf(map[0], "HS-3001") != null);
        // The camera centres exactly on the geocoded latitude, within 1e-9.
        assertEquals(48.8809, map[0].getCameraPosition().target.latitude, 1e-9);
        // The context line is "Near " followed by the query text.
        assertEquals("Near Gare du Nord",
                ((TextView) activity.findViewById(R.id.txtNearbyContext)).getText().toString());

        searchView.setQuery("Nowhere at all", true);
        // A name the Geocoder cannot place shows the retry message as a toast.
        waitFor("the not-found message", () -> activity.getString(R.string.ls_geocoding_retry_message)
                .equals(ShadowToast.getTextOfLatestToast()));
    }

    /** One saved area (Paris) with two hotspots. */
    private void saveParis() {
        // Opened without the create flag, so this relies on the database file already written
        // during setUp.
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("location-service-db").getPath(), null,
                SQLiteDatabase.OPEN_READWRITE)) {
            db.execSQL("INSERT INTO LSOfflineLocation VALUES ('48.88:2.35', 'Paris', 48.88, 2.35, 30, 0.1, 0, 0)");
            // Rows carry siteType, city and distance, and are tied to the Paris area through
            // offlineEntryKey.
            db.execSQL("INSERT INTO LSHotspot (uid, siteName, siteAddress, siteType, city, offlineEntryKey, latitude, longitude, zomGid, distance)"
                    + " VALUES ('HS-3001', 'Gare du Nord Cafe', '18 Rue de Dunkerque, Paris', 'RESTAURANT', 'Paris', '48.88:2.35', 48.8809, 2.3553, 0, 0)");
            db.execSQL("INSERT INTO LSHotspot (uid, siteName, siteAddress, siteType, city, offlineEntryKey, latitude, longitude, zomGid, distance)"
                    + " VALUES ('HS-3002', 'Hotel Lumiere', '4 Rue Lafayette, Paris', 'HOTEL', 'Paris', '48.88:2.35', 48.876, 2.359, 0, 0)");
        }
    }

    @Test
    public void offlineTheScreenShowsNoMapAndTheSearchBoxSearchesTheSavedAreas() throws Exception {
        saveParis();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Connectivity is removed before the activity is built, so the screen starts offline.
        shadowOf(cm).setActiveNetworkInfo(null);

        final MapsActivity activity = Robolectric.buildActivity(MapsActivity.class).setup().get();
        // Runs the work posted to the main looper, so the offline label is set before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.ls_no_map_available),
                ((TextView) activity.findViewById(R.id.txtOfflineMap)).getText().toString());

        ((SearchView) activity.findViewById(R.id.searchView)).setQuery("cafe", true);
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.hotspotList);
        waitFor("the offline result", () -> list.getAdapter().getItemCount() == 1);
        RecyclerView.Adapter adapter = list.getAdapter();
        // Creates and binds the first row by hand to read its text, instead of relying on a layout
        // pass.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, 0);
        adapter.bindViewHolder(holder, 0);
        assertEquals("Gare du Nord Cafe", ((TextView) holder.itemView.findViewById(R.id.text1)).getText().toString());
    }

    @Test
    public void theOfflineMessageGoesWhenTheMapsResultsArrive() throws Exception {
        saveParis();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is saved so the test can restore it later.
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        // GPS is enabled so the screen has a provider and asks for a fix.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        ActivityController<MapsActivity> screen = Robolectric.buildActivity(MapsActivity.class).setup();
        // a fix away from the saved area: the offline query finds nothing there
        Location fix = new Location("fused");
        fix.setLatitude(51.5074);
        fix.setLongitude(-0.1278);
        // The fix is fed through LSCore's helper. It lies in London, far from the saved Paris
        // area, so the offline query finds nothing.
        LSCore.getLocationHelper().onLocationChanged(fix);
        final TextView message = (TextView) screen.get().findViewById(R.id.txtOfflineMessage);
        waitFor("No saved locations", () -> message.getVisibility() == View.VISIBLE
                && app.getString(R.string.ls_offline_list_no_locations).equals(message.getText().toString()));

        // online again: the map's search of an area without hotspots replaces the list
        shadowOf(cm).setActiveNetworkInfo(online);
        // After connectivity returns, the activity goes through pause and resume before the map is
        // fetched.
        screen.pause().resume();
        final GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) screen.get().getSupportFragmentManager().findFragmentById(R.id.mapContainer))
                .getMapAsync(googleMap -> map[0] = googleMap);
        waitFor("the map", () -> map[0] != null);
        // The camera moves to (0, 0) at zoom 13, where no hotspots lie. The online search there
        // still replaces the list, and the test waits for the offline message to be hidden.
        map[0].moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(0, 0), 13));
        waitFor("no offline message", () -> message.getVisibility() == View.GONE);
    }

    @Test
    public void aPlacesCallRefusedWithAnHttpErrorTakesDownItsProgressDialog() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A key is set so the handler goes ahead with the Places request.
        HotspotDataStore.mGoogleAPIKey = "key";
        // the stand-in answers an unknown photo with 404
        HotspotSearchGPPhotoHandler handler = new HotspotSearchGPPhotoHandler(activity,
                new Handler(Looper.getMainLooper()), "16", "16", "photo-none");
        handler.search();
        // The progress dialog is already showing when search() returns.
        assertTrue(handler.getSearchingProgressDialog().isShowing());

        // The HTTP error for the unknown photo reference must dismiss the dialog.
        waitFor("the progress dialog to go", () -> !handler.getSearchingProgressDialog().isShowing());
    }

    /**
     * The key the screen should end up with after it fetches the key from the hotspot server.
     */
    private static final String HotspotSearchStub_KEY = stubs.server.HotspotSearchStub.MAP_KEY;
}
