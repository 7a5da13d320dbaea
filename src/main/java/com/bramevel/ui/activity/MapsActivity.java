/*
 * Runs a full-screen map screen that queries hotspots for the visible region, draws them as single
 * or cluster markers, lists them in a sliding layer, and shows a bottom sheet with place details
 * and photos for a chosen hotspot. A camera stop starts two queries: a cluster query that redraws
 * every marker, and a bound search whose results, filtered to the queried bounds, fill the list.
 * Connectivity and location-provider state, checked on each resume, choose between the live map
 * fragment and an offline fragment backed by saved locations and a text search of the offline
 * database. Blocking geocoding runs on a background handler thread, while the search, location and
 * download callbacks hold the activity weakly and post their UI work to the main thread. Picking a
 * hotspot starts a chain through the mOnCallback handler: a basic place lookup, then details, then
 * up to five photo downloads guarded by a timeout.
 */
package com.bramevel.ui.activity;

import android.Manifest.permission;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.solravia.wonderlist.slidinglayer.SlidingLayer;
import com.bramevel.ILSHotspotResponseCallback;
import com.bramevel.ILSOfflineDownloadCallback;
import com.bramevel.LSCluster;
import com.bramevel.LSCore;
import com.bramevel.LSHotspot;
import com.bramevel.LSHotspotResponse;
import com.bramevel.db.entity.LSOfflineLocationEntity;
import com.bramevel.hotspotfinder.constants.EnumSearchStatus;
import com.bramevel.location.LSLocationHelper;
import com.bramevel.location.LSLocationListener;
import com.bramevel.permission.ILSPermissionRequestCallback;
import com.bramevel.permission.ILSPermissionResponseCallback;
import com.bramevel.ui.R;
import com.bramevel.ui.adapter.RecyclerViewAdapter;
import com.bramevel.ui.fragments.OfflineFragment;
import com.bramevel.ui.fragments.PlacesImagesFragment;
import com.bramevel.ui.fragments.UpperFragment;
import com.bramevel.ui.util.IconCreator;
import com.bramevel.ui.util.LSInfoBottomSheetBehavior;
import com.bramevel.ui.util.Utils;
import com.bramevel.util.ConnectionUtil;
import com.bramevel.util.Log;
import com.bramevel.util.StringUtil;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Activity showing hotspots on a map.
 */
public class MapsActivity extends AppCompatActivity implements View.OnClickListener,
        ResultCallback<LocationSettingsResult>,
        GoogleMap.OnCameraIdleListener, GoogleMap.OnCameraMoveCanceledListener, GoogleMap.OnCameraMoveListener,
        GoogleMap.OnCameraMoveStartedListener, com.google.android.gms.maps.OnMapReadyCallback,
        ILSPermissionRequestCallback, RecyclerViewAdapter.ILocationInfoHandler {


    private static final String TAG = "MapsActivity";
    /**
     * Message that asks the location helper to prompt for location again. The click and
     * connectivity paths send it after 1 second when the helper refuses to prompt; InternalHandler
     * re-sends it every 3 seconds until requestLocationEnable returns true, and onPause removes
     * any pending copy.
     */
    private static final int HMSG_LOCATION_ENABLE = 10;
    /**
     * Passed to startResolutionForResult in onResult and matched in onActivityResult, where
     * RESULT_OK runs the connectivity check again so the map or offline view is chosen with the
     * new settings.
     */
    private static final int REQUEST_CODE_LOCATION_SETTINGS = 1;
    /**
     * Geocode message for freshly submitted search text; InternalHandler resets its retry count to
     * zero when it handles one, so each new search gets the full set of retries.
     */
    private static final int HMSG_INITIAL_GEOCODE_SEARCH = 11;
    /**
     * Geocode message re-sent 10 seconds after a geocoder IOException. Each one raises the retry
     * count; retries 1 to 7 geocode again, and the eighth shows the not-found toast instead of
     * searching.
     */
    private static final int HMSG_RETRY_GEOCODE_SEARCH = 12;
    /**
     * Tag that onLocationAvailable uses to find the map fragment and decide whether it must be put
     * back into the container.
     */
    private static final String MAP_FRAGMENT_TAG = "MapFragment";
    private static final String OFFLINE_FRAGMENT_TAG = "OfflineFragment";
    /**
     * Site type compared case-insensitively by isCommunityHotspot and setLSInfoHeader; matching
     * hotspots get the private pin, a lower z-index, a "near" address and no detail sheet on tap.
     */
    public static final String COMMUNITY_SP = "community";
    FragmentManager mFragmentManager;
    private com.google.android.gms.maps.SupportMapFragment mMapFragment;
    private OfflineFragment mOfflineFragment;
    private GoogleMap mMap;
    private HandlerThread mHandlerThread;
    private InternalHandler mInternalHandler;
    private UpperFragment mFragment;
    /**
     * The three response callbacks are created once in onCreate and reused for every query; each
     * holds the activity only through a WeakReference.
     */
    private ClusterSearchCallback mClusterMapSearchCallback;
    private NearbyHotspotSearchCallback mNearbyHotspotSearchCallback;
    private OfflineHotspotResponseCallback mOfflineHotspotResponseCallback;
    private LSInfoBottomSheetBehavior mLsInfoBehavior;
    private SlidingLayer mSlidingLayer;
    private ImageView mImageDownloadPins;
    private ProgressBar mProgressBar;
    private ImageView mCurrentLocationButton;
    /**
     * Marker that currently wears the selected icon. addHotspotMarker sets it when the hotspot's
     * uid matches mSelectedMarkerUid; map taps and camera stops clear it.
     */
    private com.google.android.gms.maps.model.Marker mSelectedMarker;
    private View mGetDirectionsAnchor;
    private TabLayout mTabLayout;
    private HotspotSearchGPBasicHandler mHotspotSearchGPBasicHandler;
    private HotspotSearchGPDetailHandler mHotspotSearchGPDetailHandler;
    private ILSPermissionResponseCallback mResponseCallback;
    /**
     * Hotspot list from the last cluster response whose type was HOTSPOT; it is replaced on each
     * such response.
     */
    private List<LSHotspot> mResponseList;
    /**
     * Uid of the selected hotspot, or the empty string for no selection. Because it outlives
     * mMap.clear(), a redrawn marker with the same uid gets the selected icon again.
     */
    private String mSelectedMarkerUid = "";
    /**
     * While true, each camera stop clears the selection and searches; a false value makes
     * onCameraIdle skip one search and set it back to true.
     */
    private boolean mShouldQueryOnMove = true;
    private boolean isActivityDestroyed = false;
    /**
     * Total hotspot count from the last successful cluster response, summed over cluster sizes. It
     * hides the download option when zero and feeds the size text of the save dialog.
     */
    private int mNumberOfHotspots;
    /**
     * Last fix delivered by LocationCallback; used for the current-location marker and handed to
     * the list fragment with every data update, so it may still be null when the list is filled.
     */
    private Location mLastLocation;
    /**
     * Pixel height of the most recently built cluster icon; MarkerClickListener shifts the zoom
     * target up by a quarter of it.
     */
    private int mClusterIconHeight;
    /**
     * Set once in onCreate by getImageDisplaySize and sent as the width and height parameters of
     * each photo request.
     */
    private int mImageWidth;
    private int mPhotoHeight;
    private IconCreator mIconCreator;


    /**
     * ViewPager Control
     */
    private ImagePagerAdapter mImagePagerAdapter = new ImagePagerAdapter();
    /**
     * Bound in setParallaxContent, so it stays null until the first hotspot sheet is shown;
     * setLsInfoContent checks for that.
     */
    private ViewPager mViewPager;

    /**
     * Last camera position
     */
    private LatLng mLastLatLng = null;
    /**
     * Zero until the first camera stop; onMapReady reads it only when mLastLatLng is not null, to
     * restore the camera after the map is rebuilt.
     */
    private float mLastZoom = 0;

    /**
     * Marker Click Listener
     */
    private MarkerClickListener mMarkerClickListener = new MarkerClickListener();
    /**
     * Set once the location helper has accepted a prompt and cleared in onLocationAvailable. While
     * set, onConnectivityChanged does not prompt again on each resume.
     */
    private boolean mIsLocationRequestShown = false;
    private SearchView mSearchView;

    /**
     * Skips clusters with size zero or no centroid. The marker gets no tag, which
     * MarkerClickListener uses to treat a tap on it as a zoom-in.
     */
    private void addClusterMarker(LSCluster cluster) {
        if (cluster.getSize() > 0 && cluster.getCentroid() != null) {
            MarkerOptions markerOptions = new MarkerOptions();
            // getClusterIcon also stores the icon height in mClusterIconHeight as a side effect.
            markerOptions.icon(getClusterIcon(cluster.getSize()));
            markerOptions.position(new LatLng(cluster.getCentroid().getLatitude(), cluster.getCentroid().getLongitude()));
            mMap.addMarker(markerOptions);
        }
    }

    /**
     * Draws one hotspot pin and tags it with the hotspot so taps and the place-lookup fallback can
     * read it back. A null hotspot draws nothing.
     */
    private void addHotspotMarker(LSHotspot hotspot) {
        if (hotspot != null) {
            MarkerOptions markerOptions = new MarkerOptions();
            markerOptions.title(hotspot.getMapSearchName());
            markerOptions.snippet(hotspot.getSiteAddress());

            // Stacking order: community pins use z-index 1, other hotspots 2, and the
            // current-location marker 3, so the user's own position stays on top.
            if (isCommunityHotspot(hotspot)) {
                markerOptions.icon(getPrivateLocationIcon());
                markerOptions.zIndex(1);
            } else {
                markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker));
                markerOptions.zIndex(2);
            }

            markerOptions.position(new LatLng(hotspot.getLatitude(), hotspot.getLongitude()));
            com.google.android.gms.maps.model.Marker marker;
            marker = mMap.addMarker(markerOptions);
            marker.setTag(hotspot);
            // A redraw after map.clear() re-creates markers, so the selected uid is matched here
            // to give the new marker the selected icon and make it mSelectedMarker again.
            if (mSelectedMarkerUid.equals(hotspot.getUid())) {
                mSelectedMarker = marker;
                marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.selected_marker));
            }
        }
    }

    /**
     * Empties the list fragment: size zero, no hotspots, and empty context text; used when the
     * device goes offline while a provider is enabled.
     */
    private void clearHotspotList() {
        List<LSHotspot> hotspotList = new ArrayList<>();
        mFragment.updateSize(0);
        mFragment.updateDataSet(hotspotList, mLastLocation);
        String searchText = "";
        mFragment.updateNearbyHotspotContext(searchText);
    }

    /**
     * Tells the latest basic and detail place handlers that the screen is closing. Only the most
     * recent handler of each kind is referenced, and this runs from onPause, onStop and onDestroy.
     */
    private void closeExistingHandlers() {

        if (mHotspotSearchGPBasicHandler != null) {
            mHotspotSearchGPBasicHandler.activityClosed();
        }

        if (mHotspotSearchGPDetailHandler != null) {
            mHotspotSearchGPDetailHandler.activityClosed();
        }
    }

    /**
     * Wraps both points in provider-less Location objects so Location.distanceTo can give the
     * distance in meters; showDownloadPinOptions then turns that into miles.
     */
    private double computeDistanceBetween(LatLng first, LatLng second) {
        Location firstLocation = new Location("");
        firstLocation.setLatitude(first.latitude);
        firstLocation.setLongitude(first.longitude);

        Location secondLocation = new Location("");
        secondLocation.setLatitude(second.latitude);
        secondLocation.setLongitude(second.longitude);

        return firstLocation.distanceTo(secondLocation);
    }

    /**
     * Posts to the UI thread so it can be called from the handler thread and from callbacks. With
     * enableMap false and VISIBLE the map freezes behind a spinner; GONE with true restores it.
     */
    private void disableMapWithProgress(final MapsActivity activity, final int visibility, final boolean enableMap) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Before onMapReady mMap is still null; the NullPointerException that causes here
                // is caught and logged instead of crashing.
                try {
                    activity.mMap.getUiSettings().setAllGesturesEnabled(enableMap);
                    activity.mProgressBar.setVisibility(visibility);
                } catch (NullPointerException e) {
                    Log.e(TAG, e.getMessage());
                }
            }
        });
    }

    /**
     * Puts the map fragment into the container and asks for the map asynchronously; the rest of
     * the map setup continues in onMapReady. The same fragment instance is reused on every call.
     */
    private void displayMap() {
        mProgressBar.setVisibility(View.GONE);
        mCurrentLocationButton.setClickable(true);
        mFragmentManager.beginTransaction().replace(R.id.mapContainer, mMapFragment, MAP_FRAGMENT_TAG).commit();
        mMapFragment.getMapAsync(this);
    }

    /**
     * Shows the offline fragment with the no-map message, makes the current-location button
     * unclickable, and registers an OFFLINE_LOCATION listener so the next fix runs an offline
     * query near the user.
     */
    private void displayOfflineMap() {
        mProgressBar.setVisibility(View.GONE);
        mOfflineFragment.setMessage(getString(R.string.ls_no_map_available));
        mCurrentLocationButton.setClickable(false);
        mFragmentManager.beginTransaction()
                .replace(R.id.mapContainer, mOfflineFragment, OFFLINE_FRAGMENT_TAG).commit();

        LSCore.getLocationHelper().registerListener(true, new LocationCallback(this, LocationCallback.ListenerType.OFFLINE_LOCATION));
    }

    /**
     * Opens the sliding layer with the offline saved-locations message.
     */
    private void displayOfflineMessage() {
        // The near-text format gets an empty string, so the context line keeps only the resource's
        // fixed wording; the layer opens without animation and shows the saved-locations hint.
        mFragment.updateSize(0);
        String searchText = "";
        searchText = String.format(getString(R.string.ls_near_text), searchText);
        mFragment.updateNearbyHotspotContext(searchText);
        mSlidingLayer.openLayer(false);
        Log.i(TAG, "GPS is off and wifi is off with saved locations");
        mFragment.setOfflineMsg(getString(R.string.ls_offline_list_search_locations));
    }

    /**
     * Builds a round numbered badge: a square text view on the layered circle background, rendered
     * by IconCreator with the size as text. For a cluster of 12 the badge reads "12", and its
     * bitmap height is kept for the tap offset.
     */
    private com.google.android.gms.maps.model.BitmapDescriptor getClusterIcon(int clusterSize) {
        mIconCreator = new IconCreator(this);
        mIconCreator.setContentView(makeSquareTextView(this));
        mIconCreator.setTextAppearance(R.style.icon_Appearance);
        mIconCreator.setBackground(makeClusterBackground());
        Bitmap iconBitmap = mIconCreator.makeIcon(String.valueOf(clusterSize));
        mClusterIconHeight = iconBitmap.getHeight();
        return BitmapDescriptorFactory.fromBitmap(iconBitmap);
    }

    /**
     * Photo requests use the full screen width and a fifth of its height; on a 1080 by 1920
     * display that gives 1080 and 384 pixels.
     */
    private void getImageDisplaySize() {
        WindowManager windowManager = getWindowManager();
        Display display = windowManager.getDefaultDisplay();
        int w = display.getWidth();
        int h = display.getHeight();
        mImageWidth = w;
        mPhotoHeight = (int) (h * 0.2);
    }

    /**
     * Draws the private pin drawable into an ARGB_8888 bitmap at its intrinsic size, because the
     * descriptor factory takes a bitmap here, and the alpha channel keeps the pin's transparent
     * parts.
     */
    private com.google.android.gms.maps.model.BitmapDescriptor getPrivateLocationIcon() {
        Bitmap.Config conf = Bitmap.Config.ARGB_8888;
        Canvas canvas = new Canvas();
        Drawable drawable = getResources().getDrawable(R.drawable.private_hs_pin);
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), conf);
        canvas.setBitmap(bitmap);
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        drawable.draw(canvas);
        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }

    /**
     * Name and address joined by one space; this string is the site name for the basic place
     * query.
     */
    private static String getSearchedSiteName(LSHotspot hotspot) {
        return hotspot.getMapSearchName() + " " + hotspot.getSiteAddress();
    }

    /**
     * Returns log2(dpWidth × 4.0075004E07 × cos(latitude) / 640000). For a 360 dp wide screen at
     * latitude 0 that is log2(22542) ≈ 14.46; at latitude 60 the cosine halves it, giving ≈ 13.46.
     */
    private double getZoomForMetersWide(double latitude) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager mgr = getWindowManager();
        Display disp = mgr.getDefaultDisplay();
        disp.getMetrics(displayMetrics);
        int widthInPixels = displayMetrics.widthPixels;
        // Width is divided by scaledDensity, so a 1080 pixel screen with a scale of 3.0 counts as
        // 360 dp.
        float scaleFactor = displayMetrics.scaledDensity;
        float dpWidth = widthInPixels / scaleFactor;
        return Math.log(dpWidth * 4.0075004E07 * Math.cos(Math.PI * latitude / 180.0) / 640000.0)
                / Math.log(2);

    }

    /**
     * Does nothing when no view has focus, since the window token comes from the focused view.
     */
    private void hideKeyboard() {
        InputMethodManager mgr = (InputMethodManager) getApplicationContext().getSystemService(Context.
                INPUT_METHOD_SERVICE);
        if (getCurrentFocus() != null) {
            mgr.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    /**
     * Back-step logic for the info sheet. From STATE_COLLAPSED the sheet is made hideable and moved
     * to STATE_HIDDEN. From STATE_ANCHOR_POINT it steps down to STATE_COLLAPSED. In any other state
     * it returns false, so the caller falls through to its next action.
     */
    private boolean hideLSInfoPopup() {
        boolean isOkToProceed = false;

        if (mLsInfoBehavior.getState() == LSInfoBottomSheetBehavior.STATE_COLLAPSED) {
            // Hiding needs the hideable flag first; popLSInfoUpBottomSheet turns it off again when
            // the next hotspot is shown.
            mLsInfoBehavior.setHideable(true);
            mLsInfoBehavior.setState(LSInfoBottomSheetBehavior.STATE_HIDDEN);
            isOkToProceed = true;
        } else if (mLsInfoBehavior.getState() == LSInfoBottomSheetBehavior.STATE_ANCHOR_POINT) {
            mLsInfoBehavior.setState(LSInfoBottomSheetBehavior.STATE_COLLAPSED);
            isOkToProceed = true;
        }

        return isOkToProceed;
    }

    /**
     * Runs on every camera stop: freezes the map behind the spinner, steps the info sheet down one
     * state, then queries the current visible region twice, once for cluster markers and once for
     * the list.
     */
    private void initiateSearch() {
        disableMapWithProgress(this, View.VISIBLE, false);
        hideLSInfoPopup();
        LatLngBounds latLngBounds = mMap.getProjection().getVisibleRegion().latLngBounds;
        // The bounds are stored on the list callback before the query starts, so its results are
        // filtered against the same region that was queried, even if the camera moves meanwhile.
        mNearbyHotspotSearchCallback.setLatLangBounds(latLngBounds);
        LSCore.getHotspotFinder().performClusterQuery(latLngBounds.northeast.latitude, latLngBounds.northeast.longitude,
                latLngBounds.southwest.latitude, latLngBounds.southwest.longitude, mClusterMapSearchCallback);
        LSCore.getHotspotFinder().initiateBoundSearch(latLngBounds.northeast.latitude, latLngBounds.northeast.longitude,
                latLngBounds.southwest.latitude, latLngBounds.southwest.longitude, mNearbyHotspotSearchCallback, 200);
    }

    /**
     * Case-insensitive match against COMMUNITY_SP; it decides the pin icon and z-index and makes
     * MarkerClickListener ignore taps on these hotspots.
     */
    private boolean isCommunityHotspot(LSHotspot hotspot) {
        return hotspot.getSiteType().equalsIgnoreCase(COMMUNITY_SP);
    }

    /**
     * Opens the saved-locations screen with the extra "mode" set to "manage".
     */
    private void launchManageSavedLocation() {
        Intent manageSavedLocationsIntent = new Intent(getApplicationContext(), SavedLocationsActivity.class);
        manageSavedLocationsIntent.putExtra("mode", "manage");
        startActivity(manageSavedLocationsIntent);

    }

    /**
     * Two stacked ovals: the border color fills the whole badge and the inner circle is inset by 7
     * dp on every side, leaving a ring. At a density of 2.0 the inset is 14 pixels.
     */
    private LayerDrawable makeClusterBackground() {
        ShapeDrawable coloredCircleBackground;
        coloredCircleBackground = new ShapeDrawable(new OvalShape());
        coloredCircleBackground.getPaint().setColor(getResources().getColor(R.color.lsClusterColor));

        ShapeDrawable outline;
        outline = new ShapeDrawable(new OvalShape());
        outline.getPaint().setColor(getResources().getColor(R.color.lsClusterBorderColor));

        LayerDrawable background = new LayerDrawable(new Drawable[]{outline, coloredCircleBackground});
        int strokeWidth = (int) (getResources().getDisplayMetrics().density * 7);
        background.setLayerInset(1, strokeWidth, strokeWidth, strokeWidth, strokeWidth);
        return background;
    }

    private LayerDrawable makePrivateHSFBackground() {
        Drawable privatePin;
        privatePin = getResources().getDrawable(R.drawable.private_hs_pin);
        LayerDrawable background = new LayerDrawable(new Drawable[]{privatePin});
        int strokeWidth = (int) (getResources().getDisplayMetrics().density * 7);
        background.setLayerInset(1, strokeWidth, strokeWidth, strokeWidth, strokeWidth);
        return background;
    }

    /**
     * Text view for the cluster badge with 12 dp padding on each side (36 pixels at a density of
     * 3.0); its id is the one IconCreator's text appearance is applied to.
     */
    private SquareTextView makeSquareTextView(Context context) {
        SquareTextView squareTextView = new SquareTextView(context);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        squareTextView.setLayoutParams(layoutParams);
        squareTextView.setId(R.id.bubble_text);
        int padding = (int) (12 * context.getResources().getDisplayMetrics().density);
        squareTextView.setPadding(padding, padding, padding, padding);
        return squareTextView;
    }

    /**
     * Needs both a map and a fix, otherwise nothing is drawn. The marker has no tag, so tapping it
     * takes the cluster zoom branch of MarkerClickListener.
     */
    private void markCurrentLocation(boolean moveMap) {
        if (mMap != null && mLastLocation != null) {
            final LatLng latLng = new LatLng(mLastLocation.getLatitude(), mLastLocation.getLongitude());
            MarkerOptions markerOptions = new MarkerOptions();
            markerOptions.position(latLng);
            markerOptions.zIndex(3);
            markerOptions.title("Current Location");
            markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.current_location_marker));
            mMap.addMarker(markerOptions);
            // Only a LOCATION fix asks to move the map; the redraw after a cluster response passes
            // false so the camera is not pulled back to the user.
            if (moveMap) {
                mMap.animateCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(latLng, (float) getZoomForMetersWide(mLastLocation
                        .getLatitude())));
            }
        }
    }

    /**
     * Registers for a fix only when fine location is granted; the search text is cleared either
     * way so the list context does not show an old query.
     */
    private void moveToCurrentLocation(LocationCallback.ListenerType listenerType) {
        if (android.support.v4.app.ActivityCompat.checkSelfPermission(this, permission.ACCESS_FINE_LOCATION) == PackageManager
                .PERMISSION_GRANTED) {
            getLocation(listenerType);
        }
        resetSearchView();
    }

    /**
     * Builds a suggested save name: "Soho" and "London" give "Soho, London", "Soho" with no
     * locality gives "Soho", and an empty sub-locality returns the locality as is, which may be
     * null.
     */
    private String normalizeLocalityString(String addrSubLocality, String addrLocality) {
        String location = "";
        if (addrSubLocality != null && addrSubLocality.length() > 0
                && addrLocality != null && addrLocality.length() > 0) {
            location = addrSubLocality + ", " + addrLocality;
        } else if (addrSubLocality != null && addrSubLocality.length() > 0) {
            location = addrSubLocality;
        } else {
            location = addrLocality;
        }
        return location;
    }

    /**
     * Called when a provider is on. Online it shows the map; offline it shows the offline fragment
     * and empties the list. It also allows the next location prompt.
     */
    private void onLocationAvailable(boolean connected) {
        mIsLocationRequestShown = false;
        if (connected) {
            // A visible map fragment is left alone so each resume does not replace it and reload
            // the map.
            Fragment mapFragment = mFragmentManager.findFragmentByTag(MAP_FRAGMENT_TAG);
            if (mapFragment != null) {
                if (!mapFragment.isVisible()) {
                    displayMap();
                }
            } else {
                displayMap();
            }
        } else {
            displayOfflineMap();
            clearHotspotList();
        }
    }

    /**
     * Hands the text to the handler thread, where the blocking geocoder runs; the initial message
     * type resets the retry count.
     */
    private void onMapSearch(String addressString) {
        Message message = new Message();
        message.what = HMSG_INITIAL_GEOCODE_SEARCH;
        message.obj = addressString;
        mInternalHandler.sendMessage(message);
    }

    /**
     * Used when there is no connection: the query runs against the offline database and
     * OfflineSearchCallback fills the list.
     */
    private void onOfflineDbSearch(String query) {
        LSCore.getHotspotFinder().searchOfflineDb(query, new OfflineSearchCallback(this));
    }

    /**
     * Builds a navigation URI from the hotspot coordinates and restricts the intent to the maps
     * app package; when no app resolves it, only an error is logged.
     */
    private void onShowDirection(LSHotspot hotspot) {
        String lat = String.valueOf(hotspot.getLatitude());
        String lon = String.valueOf(hotspot.getLongitude());
        Uri gmmIntentUri = Uri.parse("google.navigation:q=" + lat + "," + lon);
        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
        mapIntent.setPackage("com.google.android.apps.maps");
        if (mapIntent.resolveActivity(getApplicationContext().getPackageManager()) != null) {
            startActivity(mapIntent);
        } else {
            Log.e(TAG, "could not resolve intent " + mapIntent);
        }
    }

    /**
     * Shows the detail sheet for a hotspot in the given state. The header, parallax images and
     * link handlers are bound only when the header layout exists, and the place query chain starts
     * from the same branch.
     */
    private void popLSInfoUpBottomSheet(LSHotspot hotspot, int layoutState) {
        removeSearchViewFocus();
        mLsInfoBehavior.setState(layoutState);
        // The sheet stays non-hideable while a hotspot is shown; hideLSInfoPopup and map taps
        // switch it back on before hiding.
        mLsInfoBehavior.setHideable(false);

        View headerLayout = mLsInfoBehavior.getHeaderLayout();

        if (headerLayout != null) {
            setLSInfoHeader(hotspot, headerLayout);
            setParallaxContent(hotspot);
            View contentLayout = mLsInfoBehavior.getContentLayout();
            if (contentLayout != null) {
                setLSInfoContentClickHandler(contentLayout, hotspot);
            }
            searchForGPBasic(hotspot);
        }

    }

    /**
     * The search field is a framework-internal view found by its resource name; if the lookup
     * finds nothing the step is skipped.
     */
    private void removeSearchViewFocus() {
        int searchSrcTextId = mSearchView.getContext().getResources()
                .getIdentifier("android:id/search_src_text", null, null);

        TextView searchTextView = (TextView) mSearchView.findViewById(searchSrcTextId);
        if (searchTextView != null) {
            searchTextView.clearFocus();
        }
    }

    /**
     * Returns false for a null or empty URL, and also when the task cannot start because AsyncTask
     * throws IllegalStateException for a task already run, so the caller shows the photo spinner
     * only for started downloads.
     */
    private boolean requestImage(HotspotImageDownloader photoDownloader, String imageUrl) {
        boolean result = true;
        if (imageUrl != null && imageUrl.length() > 0) {
            try {
                photoDownloader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, imageUrl);
            } catch (IllegalStateException e) {
                e.printStackTrace();
                result = false;
            }
        } else {
            result = false;
        }
        return result;
    }

    /**
     * search suggestion cleared
     */
    private void resetSearchView() {
        int searchSrcTextId = mSearchView.getContext().getResources().getIdentifier("android:id/search_src_text",
                null, null);
        TextView searchTextView = (TextView) mSearchView.findViewById(searchSrcTextId);
        if (searchTextView != null) {
            searchTextView.setText("");
        }
    }

    /**
     * Starts the place chain for one hotspot: a basic search by coordinates and "name address",
     * whose result arrives as GP_BASIC_RESULT on mOnCallback.
     */
    private void searchForGPBasic(LSHotspot hotspot) {
        Log.d(TAG, "start GPBasic query.");
        String siteName = getSearchedSiteName(hotspot);
        double lat = hotspot.getLatitude();
        double lon = hotspot.getLongitude();
        // A record left from an earlier hotspot is replaced by a fresh one and the links are
        // redrawn from it, so the old phone and website are not shown for the new hotspot.
        if (HotspotDataStore.mHotspotGPRecord != null) {
            HotspotDataStore.mHotspotGPRecord = new HotspotGPRecord();
            updateLSContentInfo(HotspotDataStore.mHotspotGPRecord);
        }
        mHotspotSearchGPBasicHandler = new HotspotSearchGPBasicHandler(this, mOnCallback,
                String.valueOf(lat), String.valueOf(lon), siteName);
        mHotspotSearchGPBasicHandler.setSearchingProgressDialog(false);
        mHotspotSearchGPBasicHandler.search();
    }

    private void searchForGPDetail(String detailReference) {
        Log.d(TAG, "start GPDetail query.");
        mHotspotSearchGPDetailHandler = new HotspotSearchGPDetailHandler(this, mOnCallback,
                detailReference);
        mHotspotSearchGPDetailHandler.setSearchingProgressDialog(false);
        mHotspotSearchGPDetailHandler.search();
    }

    /**
     * Cancels earlier downloads and resets the finish counter, then starts one download per photo
     * reference, capped at five, under a single 20 second timeout.
     */
    private void searchForGPPhoto(List<String> photoReferenceList) {
        Log.d(TAG, "start GPPhoto query.");
        for (HotspotImageDownloader downloader : mPhotoDownloaderList) {
            downloader.cancel(true);
        }
        mPhotoDownloaderList.clear();
        photoDownloadFinishCounter = 0;
        if (mLsInfoBehavior.getParallax() != null) {
            if (photoReferenceList != null && photoReferenceList.size() != 0) {
                // The cap: eight references give 5 downloads, three give 3.
                mTotalPhotoNumber = photoReferenceList.size() < 5 ? photoReferenceList
                        .size() : 5;
                Log.i(TAG, "The total number of photos is: " + mTotalPhotoNumber);
                if (mPhotoDownloadCountDown != null) {
                    mPhotoDownloadCountDown.cancel();
                }
                // Any running timer is cancelled first so an older hotspot's timeout cannot cancel
                // the new downloads; both arguments are 20000 ms, and onFinish posts
                // IMAGEDOWNLOAD_TIMEOUT.
                mPhotoDownloadCountDown = new ImageDownloadCountDown(20000, 20000, PHOTO_TYPE);
                mPhotoDownloadCountDown.start();
                for (int i = 0; i < mTotalPhotoNumber; i++) {
                    HotspotSearchGPPhotoHandler handler = new HotspotSearchGPPhotoHandler(this,
                            mOnCallback, String.valueOf(mPhotoHeight), String.valueOf(mImageWidth),
                            photoReferenceList.get(i));
                    String urlString = handler.getUrlString();
                    HotspotImageDownloader photoDownloader = new HotspotImageDownloader(PHOTO_TYPE);
                    mPhotoDownloaderList.add(photoDownloader);
                    boolean requestStatus = requestImage(photoDownloader, urlString);
                    if (requestStatus) {
                        mPhotoProgressBar.setVisibility(View.VISIBLE);
                    }
                }
            }
        } else {
            Log.i(TAG, "photoReference list is zero, display the default photo.");
            mViewPager.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Refreshes the detail content for the hotspot on the selected marker, or passes null when no
     * hotspot marker is selected, in which case setLsInfoContent does nothing.
     */
    private void setDisplay() {
        LSHotspot hotspot = null;
        if (mSelectedMarker != null && mSelectedMarker.getTag() != null &&
                mSelectedMarker.getTag() instanceof LSHotspot) {
            hotspot = (LSHotspot) mSelectedMarker.getTag();
        }
        setLsInfoContent(hotspot);
    }

    /**
     * The call and website handlers read HotspotDataStore when tapped, not when bound, so they use
     * whatever place record has arrived by then; an empty phone or website makes the tap do
     * nothing.
     */
    private void setLSInfoContentClickHandler(View contentLayout, final LSHotspot hotspot) {
        TextView callLink = (TextView) contentLayout.findViewById(R.id.call);
        TextView reportLink = (TextView) contentLayout.findViewById(R.id.report);
        TextView visitWebsite = (TextView) contentLayout.findViewById(R.id.visitWebsite);
        callLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (HotspotDataStore.mHotspotGPRecord != null) {
                    String phoneNum = HotspotDataStore.mHotspotGPRecord.getmPhone();
                    if (!StringUtil.isNullOrEmpty(phoneNum)) {
                        // The dial intent only opens the dialer with the number filled in and
                        // starts only if some activity resolves it.
                        Intent intent = new Intent(Intent.ACTION_DIAL);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setData(Uri.parse("tel:" + phoneNum));
                        if (intent.resolveActivity(getApplicationContext().getPackageManager()) != null) {
                            startActivity(intent);
                        }
                    }
                }
            }
        });
        visitWebsite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (HotspotDataStore.mHotspotGPRecord != null) {
                    String website = HotspotDataStore.mHotspotGPRecord.getmWebsite();
                    if (!StringUtil.isNullOrEmpty(website)) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(website));
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        if (intent.resolveActivity(getApplicationContext().getPackageManager()) != null) {
                            startActivity(intent);
                        }
                    }
                }
            }
        });

        reportLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent reportProblemIntent = new Intent(getApplicationContext(), ReportProblemActivity.class);
                // The report screen gets the hotspot serialized as JSON under the "LSHOTSPOT" key.
                reportProblemIntent.putExtra("LSHOTSPOT", hotspot.toJsonString());
                startActivity(reportProblemIntent);
            }
        });
    }

    /**
     * Fills the sheet header with name, SSID and address, and rebinds the directions anchor to
     * this hotspot, replacing the listener from the previous one.
     */
    private void setLSInfoHeader(final LSHotspot lsHotspot, View headerLayout) {
        TextView headerSiteName = (TextView) headerLayout.findViewById(R.id.txtHeaderSiteName);
        headerSiteName.setText(lsHotspot.getSiteName());
        TextView headerSsid = (TextView) headerLayout.findViewById(R.id.txtHeaderSsid);
        headerSsid.setText(String.format(getResources().getString(R.string.ls_network_ssid), lsHotspot
                .getSsid()));
        TextView headerAddress = (TextView) headerLayout.findViewById(R.id.txtHeaderAddress);
        String txtHeaderAddress = lsHotspot.getSiteAddress();
        if (!StringUtil.isNullOrEmpty(txtHeaderAddress)) {
            // Community hotspots show their address wrapped in the near-text format with
            // Locale.US; an empty address leaves the previous text in place.
            if (lsHotspot.getSiteType().equalsIgnoreCase(COMMUNITY_SP)) {
                txtHeaderAddress = String.format(Locale.US, getString(R.string.ls_near_text),
                        lsHotspot.getSiteAddress());
            }
            headerAddress.setText(txtHeaderAddress);
        }
        if (mGetDirectionsAnchor != null) {
            mGetDirectionsAnchor.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onShowDirection(lsHotspot);
                }
            });
        }
        ImageView headerImageView = (ImageView) findViewById(R.id.imgHeaderVenue);
        headerImageView.setImageResource(Utils.getSiteTypeIcon(lsHotspot.getSiteType()));

    }

    /**
     * Rebinds the link handlers for the hotspot. When a place record exists but its status is not
     * "OK", the pager is made visible so the default photo stays on screen.
     */
    private void setLsInfoContent(LSHotspot hotspot) {
        HotspotGPRecord hotspotGPRecord = HotspotDataStore.mHotspotGPRecord;
        View contentLayout = mLsInfoBehavior.getContentLayout();
        if (hotspot != null && contentLayout != null) {
            setLSInfoContentClickHandler(contentLayout, hotspot);
            if (hotspotGPRecord != null && (hotspotGPRecord.getmStatus() == null ||
                    !hotspotGPRecord.getmStatus().equalsIgnoreCase("OK")) &&
                    mViewPager != null) {
                mViewPager.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Prepares the image header for a new hotspot: back button, title, spinner and pager. The
     * shared photo list is cleared and seeded with the default photo, which the first downloaded
     * photo later replaces.
     */
    private void setParallaxContent(LSHotspot hotspot) {

        View parallaxLayout = mLsInfoBehavior.getParallax();

        if (parallaxLayout != null && hotspot != null) {
            parallaxLayout.setVisibility(View.VISIBLE);
            Toolbar toolbar = (Toolbar) findViewById(R.id.parallax_toolbar);
            if (toolbar != null) {
                ViewCompat.setElevation(toolbar, 5.0f);
            }

            ImageView imgParallaxBack = (ImageView) parallaxLayout.findViewById(R.id.imgParallaxBack);
            if (imgParallaxBack != null) {
                imgParallaxBack.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onBackPressed();
                    }
                });
            }

            TextView txtParallaxLocation = (TextView) parallaxLayout.findViewById(R.id.txtParallaxLocation);

            if (txtParallaxLocation != null) {
                txtParallaxLocation.setText(hotspot.getSiteName());
            }

            // to add progress bar.
            mPhotoProgressBar = (ProgressBar) parallaxLayout.findViewById(R.id.progressbar_photo);

            // initial ViewPager
            mViewPager = (ViewPager) parallaxLayout.findViewById(R.id.view_pager);
            mImagePagerAdapter.clear();
            mViewPager.setVisibility(View.VISIBLE);
            mViewPager.setAdapter(mImagePagerAdapter);
            mTabLayout = (TabLayout) parallaxLayout.findViewById(R.id.tab_layout);
            // Tabs are linked to the pager but stay hidden until HotspotImageDownloader adds a
            // real photo.
            mTabLayout.setupWithViewPager(mViewPager, true);
            mTabLayout.setVisibility(View.GONE);

            // add default photo
            mPhotosList.add(BitmapFactory.decodeResource(getResources(), R.drawable.hotelphoto));
            updatePhotos();
        }
    }

    /**
     * Full-screen dialog for saving or managing offline areas. The save option appears only for a
     * small enough visible area with a connection and a non-zero hotspot count; the manage option
     * is greyed out without saved locations.
     */
    private void showDownloadPinOptions() {
        final Dialog dialog = new Dialog(this, R.style.downloadPinsDialog);
        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.dialog_layout, null);
        Window window = dialog.getWindow();
        if (window != null) {
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
            dialog.setContentView(view);
            window.setGravity(Gravity.TOP);

            ImageView imgClose = (ImageView) dialog.findViewById(R.id.img_download_pins_close);
            if (imgClose != null) {
                imgClose.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
            }

            double miles = 0;

            if (mMap != null && mMap.getProjection().getVisibleRegion() != null) {
                LatLngBounds latLngBounds = mMap.getProjection().getVisibleRegion().latLngBounds;
                // Uses the diagonal of the visible region, from northeast to southwest corner, as
                // its size; without a map the size stays zero.
                miles = computeDistanceBetween(latLngBounds.northeast, latLngBounds.southwest);
            }
            // Meters to miles: a 100 km diagonal is 100000 × 0.000621371 ≈ 62.1 miles, which is at
            // least 60 and hides the save option.
            miles = miles * 0.000621371;
            // Hide download start button logic :
            /*1 When area is 60 miles or more
            2. When there is no connectivity
            3. When hotspots are 0*/
            boolean shouldHideDownloadOption = false;
            if (miles >= 60.0 || !ConnectionUtil.isConnected(getApplicationContext()) || mNumberOfHotspots <= 0) {
                shouldHideDownloadOption = true;
            }
            TextView txtSaveLocations = (TextView) dialog.findViewById(R.id.txtSaveLocations);
            ImageView imgSettings = (ImageView) dialog.findViewById(R.id.img_save_offline_locations);

            if (imgSettings != null && txtSaveLocations != null) {
                if (shouldHideDownloadOption) {
                    imgSettings.setVisibility(View.GONE);
                    txtSaveLocations.setVisibility(View.GONE);
                } else {
                    imgSettings.setVisibility(View.VISIBLE);
                    txtSaveLocations.setVisibility(View.VISIBLE);
                    imgSettings.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showLocationPrompt(dialog);
                        }
                    });
                    txtSaveLocations.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showLocationPrompt(dialog);
                        }
                    });
                }
                ImageView imgManageSavedLocations = (ImageView) dialog.findViewById(R.id.img_manage_saved_locations);
                TextView txtManageLocations = (TextView) dialog.findViewById(R.id.txtManageLocations);
                // With saved locations present both manage views open the management screen; the
                // image also dismisses the dialog first.
                if (LSCore.getHotspotFinder().getSavedOfflineLocations().size() > 0) {
                    if (imgManageSavedLocations != null) {
                        imgManageSavedLocations.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                                launchManageSavedLocation();
                            }
                        });
                    }
                    if (txtManageLocations != null) {
                        txtManageLocations.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                launchManageSavedLocation();
                            }
                        });
                    }
                } else {
                    // Greys out the manage controls when nothing is saved; the tint call needs API
                    // 21 or newer, while the text color change runs on every version.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        imgManageSavedLocations.setBackgroundTintList(ColorStateList.valueOf(getResources()
                                .getColor(R.color.lsSearchHintTextColor)));
                    }
                    txtManageLocations.setTextColor(getResources().getColor(R.color.lsSearchHintTextColor));
                }
                // The dialog is shown only when both save views were found in the layout.
                dialog.show();
            }
        }
    }

    /**
     * Shows the error dialog through the framework fragment manager; it is shown after failed
     * cluster searches and empty offline searches.
     */
    private void showErrorDialog() {
        ErrorDialog errorDialog = new ErrorDialog(this);
        errorDialog.show(getFragmentManager(), TAG);
    }

    /**
     * Prompt to set user defined location name.
     * This name will be used on the list which displays
     * the saved locations.
     */
    private void showLocationPrompt(final Dialog dialog) {
        // Suggests a name from the sub-locality and locality at the camera position. A geocoder
        // failure or no match leaves the suggestion empty.
        // Get latitude longitude
        final double latitude = mMap.getCameraPosition().target.latitude;
        // The camera target taken here only feeds the name suggestion; the download area itself is
        // read from the visible bounds when OK is pressed.
        final double longitude = mMap.getCameraPosition().target.longitude;
        // The geocoder blocks on the network, so it runs on the handler thread and the dialog is
        // shown back on the UI thread.
        mInternalHandler.post(new Runnable() {
            @Override
            public void run() {
                Address addressSaved = null;
                Geocoder geocoder = new Geocoder(getBaseContext());
                List<Address> addresses = null;
                try {
                    addresses = geocoder.getFromLocation(latitude,
                            longitude, 1);
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage());
                }

                // Only the first geocoder match is used; no match or an IOException leaves the
                // suggestion empty.
                if (addresses != null && addresses.size() > 0) {

                    addressSaved = addresses.get(0);
                }

                String subLocality = "";
                if (addressSaved != null) {
                    subLocality = normalizeLocalityString(addressSaved.getSubLocality(), addressSaved.getLocality());
                }
                final String suggestedName = subLocality;

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The geocoder call can outlast the activity, so the dialog is skipped
                        // once it is destroyed or finishing.
                        if (isActivityDestroyed || isFinishing()) {
                            return;
                        }
                        SaveDialog saveDialog = new SaveDialog();
                        saveDialog.setActivity(MapsActivity.this);
                        saveDialog.setDialogClickListener(new SaveDialog.IDialogClickListener() {
                            public boolean onClickOk(String saveName) {
                                // Reads the visible region at the moment OK is pressed, so moving
                                // the map while the dialog is open changes the saved area; the
                                // name is also the key shown in download toasts.
                                LatLngBounds latLngBounds = mMap.getProjection().getVisibleRegion().latLngBounds;
                                LSCore.getHotspotFinder().downloadOfflineLocations(latLngBounds.northeast.latitude, latLngBounds.northeast
                                        .longitude, latLngBounds.southwest.latitude, latLngBounds.southwest.longitude, saveName, new OfflineDownloadCallback
                                        (MapsActivity.this, saveName));
                                return true;
                            }

                            public boolean onCancelClick() {
                                return false;
                            }
                        });
                        // Size text comes from mNumberOfHotspots, the count of the last cluster
                        // response, and the suggestion from the reverse geocode; the download menu
                        // is dismissed once the save dialog is up.
                        saveDialog.setInfo(HotspotUtils.getSizeText(getApplicationContext(), mNumberOfHotspots), suggestedName);
                        saveDialog.show(getFragmentManager(), TAG);
                        dialog.dismiss();
                    }
                });
            }
        });
    }

    /**
     * Writes the phone number, or a not-available text, into the call link, and a weblink or
     * not-available label into the website link; a missing content layout skips both.
     */
    private void updateLSContentInfo(HotspotGPRecord mHotspotGPRecord) {
        View contentLayout = mLsInfoBehavior.getContentLayout();
        if (contentLayout != null) {
            TextView callLink = (TextView) contentLayout.findViewById(R.id.call);

            if (callLink != null) {
                if (!StringUtil.isNullOrEmpty(mHotspotGPRecord.getmPhone())) {
                    callLink.setText(mHotspotGPRecord.getmPhone());
                } else {
                    callLink.setText(R.string.ls_phone_not_available);
                }
            }
            TextView visitWebsite = (TextView) contentLayout.findViewById(R.id.visitWebsite);
            if (visitWebsite != null) {
                if (!StringUtil.isNullOrEmpty(mHotspotGPRecord.getmWebsite())) {
                    visitWebsite.setText(R.string.ls_weblink);
                } else {
                    visitWebsite.setText(R.string.ls_weblink_not_available);
                }
            }
        }
    }

    /**
     * Hiding the pager around notifyDataSetChanged, together with getItemPosition returning
     * POSITION_NONE for its ImageView pages, makes the pager rebuild every page from the photo
     * list.
     */
    private void updatePhotos() {
        mViewPager.setVisibility(View.GONE);
        mImagePagerAdapter.notifyDataSetChanged();
        mViewPager.invalidate();
        mViewPager.setVisibility(View.VISIBLE);
    }

    /**
     * Each call registers a new LocationCallback of the given type with the shared location
     * helper.
     */
    public void getLocation(LocationCallback.ListenerType listenerType) {
        LSCore.getLocationHelper().registerListener(true, new LocationCallback(this, listenerType));
    }

    protected boolean isConnected() {
        return ConnectionUtil.isConnected(getApplicationContext());
    }

    /**
     * Only the location-settings request is handled; OK re-runs the connectivity flow, while
     * cancel leaves the current view as it is.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Check for the integer request code originally supplied to startResolutionForResult().
            case REQUEST_CODE_LOCATION_SETTINGS:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        onConnectivityChanged(isConnected());
                        break;
                    case Activity.RESULT_CANCELED:
                        break;
                }
                break;
        }
    }

    /**
     * Hides the info sheet first, then closes the sliding layer, otherwise goes back.
     */
    @Override
    public void onBackPressed() {
        if (hideLSInfoPopup()) {
            Log.i(TAG, "hideLSInfoPopup");
        } else if (mSlidingLayer.isOpened()) {
            mSlidingLayer.closeLayer(true);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Each settled camera drops the selection, remembers the camera for onMapReady, and starts a
     * new search of the visible region.
     */
    @Override
    public void onCameraIdle() {
        if (mShouldQueryOnMove) {
            mSelectedMarker = null;
            mSelectedMarkerUid = "";

            mLastLatLng = mMap.getCameraPosition().target;
            mLastZoom = mMap.getCameraPosition().zoom;
            initiateSearch();
        } else {
            mShouldQueryOnMove = true;
        }
    }

    @Override
    public void onCameraMove() {

    }

    @Override
    public void onCameraMoveCanceled() {

    }

    /**
     * Any camera movement, whether gesture or animation, closes the sliding list; an exception
     * from the layer is logged instead of thrown.
     */
    @Override
    public void onCameraMoveStarted(int reason) {
        try {
            mSlidingLayer.closeLayer(true);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.current_location) {
            // With a provider on, this recenters on the user; otherwise it asks for location, and
            // when the helper cannot show the prompt it retries through the handler 1 second
            // later.
            if (LSCore.getLocationHelper().isAnyProviderEnabled(getApplicationContext())) {
                moveToCurrentLocation(LocationCallback.ListenerType.LOCATION);
            } else if (!LSCore.getLocationHelper().requestLocationEnable(this)) {
                mInternalHandler.sendEmptyMessageDelayed(HMSG_LOCATION_ENABLE, 1000);
            }

        } else if (v.getId() == R.id.download_pins) {
            showDownloadPinOptions();
        } else if (v.getId() == R.id.back_arrow) {
            onBackPressed();
        }
    }

    /**
     * Runs on each resume and after the settings dialog returns OK. With a provider on it defers
     * to onLocationAvailable; without one it prompts once and still shows the map or the offline
     * view. A connected device also checks offline-saved feedback.
     */
    protected final void onConnectivityChanged(boolean isConnected) {
        Log.i(TAG, "isConnected = ", isConnected);
        if (LSCore.getLocationHelper().isAnyProviderEnabled(getApplicationContext())) {
            onLocationAvailable(isConnected);
        } else {
            // Prompts only once until a provider becomes available; a refused prompt is retried
            // through HMSG_LOCATION_ENABLE, an accepted one sets the flag.
            if (!mIsLocationRequestShown) {
                if (!LSCore.getLocationHelper().requestLocationEnable(this)) {
                    mInternalHandler.sendEmptyMessageDelayed(HMSG_LOCATION_ENABLE, 1000);
                } else {
                    mIsLocationRequestShown = true;
                }
            }
            if (isConnected) {
                displayMap();
            } else {
                displayOfflineMap();
                // Offline with no provider: the saved-locations message appears only when at least
                // one location has been saved.
                if (!LSCore.getHotspotFinder().getSavedOfflineLocations().isEmpty()) {
                    displayOfflineMessage();
                }
            }
        }

        if (isConnected) {
            HotspotReportHelper hotspotReportHelper = new HotspotReportHelper(getApplicationContext());
            hotspotReportHelper.checkOfflineSavedFeedBack();
        }

    }

    /**
     * Builds the screen: background geocode thread, reusable callbacks, map and offline fragments,
     * sliding list, search view styling, the hotspot detail sheet and its image header, and the
     * permission callback.
     */
    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.hsf_activity_main);
        // The thread must be started before getLooper is called; InternalHandler then processes
        // geocode and location-prompt messages on that thread.
        mHandlerThread = new HandlerThread("InternalHandler");
        mHandlerThread.start();
        mInternalHandler = new InternalHandler(mHandlerThread.getLooper(), this);
        mClusterMapSearchCallback = new ClusterSearchCallback(this);
        mNearbyHotspotSearchCallback = new NearbyHotspotSearchCallback(this);
        mOfflineHotspotResponseCallback = new OfflineHotspotResponseCallback(this);
        mFragmentManager = getSupportFragmentManager();
        mMapFragment = com.google.android.gms.maps.SupportMapFragment.newInstance();
        isActivityDestroyed = false;
        mOfflineFragment = new OfflineFragment();
        mProgressBar = (ProgressBar) findViewById(R.id.hsf_progress_bar);
        mProgressBar.setIndeterminate(true);
        ViewCompat.setElevation(mProgressBar, 5.0f);
        //Retrieving the slidingLayer layout from xml layout
        mSlidingLayer = (SlidingLayer) findViewById(R.id.slidingLayer);

        //Getting available dimension value from resources
        int mOffsetDistance = getResources().getDimensionPixelOffset(R.dimen.offset_distance);

        //Retrieving slidingLayer stick value from resources
        int stickTo = getResources().getInteger(R.integer.slider_side);

        mSlidingLayer.setStickTo(stickTo);
        // Only for the side value -2 from resources is a touch listener set, passing down, up and
        // move events to the list fragment before the layer.
        if (stickTo == -2) {
            mSlidingLayer.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    switch (event.getAction()) {

                        case MotionEvent.ACTION_DOWN:
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_MOVE:
                            mFragment.onTouchEvent(event);
                            break;
                    }

                    // Every event also goes to the layer itself, and returning true consumes all
                    // of them, so nothing beneath the layer gets touches.
                    mSlidingLayer.onTouchEvent(event);
                    return true;

                }
            });
        }
        //Setting available slidingLayer offset distance using available offset value
        mSlidingLayer.setOffsetDistance(mOffsetDistance);

        mSearchView = (SearchView) findViewById(R.id.searchView);

        // The search plate is a framework-internal view found by name; its background is made
        // transparent only if the lookup succeeds.
        int plateId = mSearchView.getContext().getResources().getIdentifier("android:id/search_plate", null,
                null);
        View searchPlate = mSearchView.findViewById(plateId);

        if (searchPlate != null) {
            searchPlate.setBackgroundColor(Color.TRANSPARENT);

        }

        int searchSrcTextId = mSearchView.getContext().getResources().getIdentifier("android:id/search_src_text",
                null, null);
        TextView searchSrcTextView = (TextView) mSearchView.findViewById(searchSrcTextId);
        if (searchSrcTextView != null) {
            //Setting search text color
            searchSrcTextView.setTextColor(getResources().getColor(R.color.lsSearchTextColor));
            searchSrcTextView.setHintTextColor(getResources().getColor(R.color.lsSearchTextColor));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
            params.setMargins(0, 5, 0, 0);
            searchSrcTextView.setLayoutParams(params);
        }
        // Submitting searches by geocoding when connected and the offline database otherwise;
        // returning false lets the SearchView carry on with its default submit handling.
        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                mSearchView.clearFocus();
                if (isConnected()) {
                    onMapSearch(s);
                } else {
                    onOfflineDbSearch(s);
                }
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                return false;
            }
        });

        mCurrentLocationButton = (ImageView) findViewById(R.id.current_location);
        if (mCurrentLocationButton != null) {
            mCurrentLocationButton.setOnClickListener(this);
        }
        mImageDownloadPins = (ImageView) findViewById(R.id.download_pins);
        if (mImageDownloadPins != null) {
            mImageDownloadPins.setOnClickListener(this);
        }
        ImageView backArrow = (ImageView) findViewById(R.id.back_arrow);
        if (backArrow != null) {
            backArrow.setOnClickListener(this);
        }
        // The list fragment goes into the sliding layer through the framework fragment manager,
        // while the map, offline and image fragments use the support one.
        mFragment = new UpperFragment();
        mFragment.setContext(getApplicationContext());
        mFragment.setGetDirectionListener(this);
        android.app.FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();

        fragmentTransaction.replace(R.id.slidingLayer, mFragment);
        fragmentTransaction.commit();

        View peekView = findViewById(R.id.bottomsheet);
        mLsInfoBehavior = LSInfoBottomSheetBehavior.from(peekView);
        mLsInfoBehavior.setCollapsedColor(getResources().getColor(R.color.lsPrimaryBackground));
        mLsInfoBehavior.setCollapsedTextColor(getResources().getColor(R.color.lsPrimaryTextColor));
        mLsInfoBehavior.setAnchorColor(getResources().getColor(R.color.lsPrimaryBackground));
        mLsInfoBehavior.setAnchorTextColor(getResources().getColor(R.color.lsPrimaryTextColor));

        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager mgr = getWindowManager();
        Display disp = mgr.getDefaultDisplay();
        disp.getMetrics(displayMetrics);

        // The anchor state stops at half the screen: a 1920 pixel tall display gives an anchor of
        // 960, and the image header gets the other 960 pixels.
        int anchorHeight = displayMetrics.heightPixels / 2;

        mLsInfoBehavior.setAnchorHeight(anchorHeight);

        int offset = getResources().getDimensionPixelOffset(R.dimen.ls_info_offset_distance);
        mLsInfoBehavior.setPeekHeight(offset);

        PlacesImagesFragment parallaxFragment = new PlacesImagesFragment();
        mFragmentManager.beginTransaction().add(R.id.parallax, parallaxFragment).commit();
        View parallaxView = findViewById(R.id.parallax);
        mLsInfoBehavior.setParallax(parallaxView);
        if (parallaxView != null) {
            CoordinatorLayout.LayoutParams
                    layoutParams = new CoordinatorLayout.LayoutParams(displayMetrics.widthPixels,
                    displayMetrics.heightPixels - anchorHeight);
            parallaxView.setLayoutParams(layoutParams);
        }
        mGetDirectionsAnchor = findViewById(R.id.get_directions);
        mLsInfoBehavior.setAnchor(mGetDirectionsAnchor);
        getImageDisplaySize();
        mLsInfoBehavior.setBottomSheetCallback(new LSInfoBottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(View bottomSheet, int newState) {
                View headerLayout = mLsInfoBehavior.getHeaderLayout();
                // Only STATE_HIDDEN brings the sliding list back. Every other state hides it, and
                // STATE_COLLAPSED also makes the header visible.
                if (newState == LSInfoBottomSheetBehavior.STATE_HIDDEN) {
                    mSlidingLayer.setVisibility(View.VISIBLE);
                } else if (newState == LSInfoBottomSheetBehavior.STATE_ANCHOR_POINT) {
                    mSlidingLayer.setVisibility(View.GONE);
                } else if (newState == LSInfoBottomSheetBehavior.STATE_COLLAPSED) {
                    if (headerLayout != null) {
                        headerLayout.setVisibility(View.VISIBLE);
                    }
                    mSlidingLayer.setVisibility(View.GONE);
                } else {
                    mSlidingLayer.setVisibility(View.GONE);
                }
            }

            @Override
            public void onSlide(View bottomSheet, float slideOffset) {

            }
        });
        // LSCore sends its permission requests to this activity, which answers them in
        // onRequestPermissionsResult.
        LSCore.setPermissionRequestCallback(this);
    }

    @Override
    protected void onDestroy() {
        // Set before anything else so callbacks still posted to the UI thread can see that the
        // screen is gone.
        isActivityDestroyed = true;
        closeExistingHandlers();
        // Quitting the looper drops pending geocode and prompt messages; later posts to
        // mInternalHandler are not run.
        mHandlerThread.quit();
        super.onDestroy();
        System.gc();
    }

    /**
     * Finishes the map setup: disables toolbar, compass and indoor maps, wires camera and marker
     * listeners, and either recenters on the user or restores the last camera.
     */
    @Override
    public void onMapReady(GoogleMap map) {
        mMap = map;
        mMap.getUiSettings().setMapToolbarEnabled(false);
        mMap.getUiSettings().setCompassEnabled(false);
        mMap.setIndoorEnabled(false);
        mMap.setOnCameraIdleListener(this);
        mMap.setOnCameraMoveStartedListener(this);
        mMap.setOnCameraMoveListener(this);
        mMap.setOnCameraMoveCanceledListener(this);
        mMap.setOnMarkerClickListener(mMarkerClickListener);

        // A saved camera exists only after a camera stop, so the first map goes to the user's
        // location and a rebuilt one keeps the user's last view.
        if (mLastLatLng == null) {
            moveToCurrentLocation(LocationCallback.ListenerType.LOCATION);
        } else {
            mMap.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(mLastLatLng, mLastZoom));
        }

        mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                // A tap on empty map hides the sheet and returns the selected marker to the normal
                // pin.
                mLsInfoBehavior.setHideable(true);
                mLsInfoBehavior.setState(LSInfoBottomSheetBehavior.STATE_HIDDEN);
                if (mSelectedMarker != null) {
                    mSelectedMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.marker));
                    mSelectedMarker = null;
                    mSelectedMarkerUid = "";
                }
            }
        });

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pending handler messages are dropped so no prompt or geocode runs while paused; onResume
        // starts the connectivity flow again.
        mInternalHandler.removeMessages(HMSG_LOCATION_ENABLE);
        mInternalHandler.removeMessages(HMSG_INITIAL_GEOCODE_SEARCH);
        mInternalHandler.removeMessages(HMSG_RETRY_GEOCODE_SEARCH);
        closeExistingHandlers();
    }

    @Override
    public void onPermissionRequest(String[] permissions, ILSPermissionResponseCallback responseCallback) {
        // The response callback is stored so onRequestPermissionsResult can answer it; request
        // code 1 is the one matched there.
        mResponseCallback = responseCallback;
        android.support.v4.app.ActivityCompat.requestPermissions(this, permissions, 1);
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions,
            int[] grantResults) {

        switch (requestCode) {
            case 1: {
                boolean isPermissionGranted = false;
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    isPermissionGranted = true;
                }
                // Only the first grant result is checked, so with several permissions requested
                // the answer reflects the first one.
                mResponseCallback.onPermissionResponse(isPermissionGranted);
                //Location is obtained either way when this method is called
                moveToCurrentLocation(LocationCallback.ListenerType.LOCATION);
                break;
            }
        }
    }

    /**
     * Handles a location settings check; only status code 6 opens the system resolution dialog,
     * whose answer comes back in onActivityResult, and every other code is ignored.
     */
    @Override
    public void onResult(LocationSettingsResult result) {

        try {
            if (!isFinishing()) {

                final Status status = result.getStatus();

                switch (status.getStatusCode()) {
                    // Resolution required
                    case 6:

                        // Location settings are not satisfied. But could be fixed by showing the user
                        // a dialog.
                        try {
                            // Show the dialog by calling startResolutionForResult(),
                            // and check the result in onActivityResult().
                            status.startResolutionForResult(MapsActivity.this, REQUEST_CODE_LOCATION_SETTINGS);
                        } catch (IntentSender.SendIntentException e) {
                            Log.e(TAG, e.getMessage());
                        }

                        break;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    @Override
    protected void onResume() {

        super.onResume();

        // Connectivity is read again on each resume, so the map or offline view follows changes
        // made while the screen was away.
        onConnectivityChanged(isConnected());
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Instance state is intentionally not saved
    }

    @Override
    public void onShowLocationInformation(LSHotspot hotspot) {
        // The list opens details in STATE_ANCHOR_POINT, while a marker tap uses STATE_COLLAPSED.
        popLSInfoUpBottomSheet(hotspot, LSInfoBottomSheetBehavior.STATE_ANCHOR_POINT);
    }

    @Override
    protected void onStop() {
        // Place handlers are told the screen is closing here as well as in onPause and onDestroy.
        closeExistingHandlers();
        super.onStop();
    }

    /**
     * Receives cluster query results and redraws the map. Only success and failure are acted on;
     * failures show the error dialog, and both then restore the map and hide the spinner.
     */
    private static class ClusterSearchCallback implements ILSHotspotResponseCallback {
        private final WeakReference<MapsActivity> mMapsActivityReference;

        private ClusterSearchCallback(MapsActivity activity) {
            mMapsActivityReference = new WeakReference<>(activity);
        }

        @Override
        public void onHotspotResponse(final EnumSearchStatus status, final LSHotspotResponse response, final int errorCode) {
            if (mMapsActivityReference.get() != null) {
                final MapsActivity activity = mMapsActivityReference.get();
                Log.i(TAG, "Status : " + status + " ErrorCode: " + errorCode);
                if ((status == EnumSearchStatus.HOTSPOT_SEARCH_SUCCESS) ||
                        (status == EnumSearchStatus.HOTSPOT_SEARCH_FAILED)) {
                    if (status == EnumSearchStatus.HOTSPOT_SEARCH_SUCCESS) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    int numberOfHotspots = 0;
                                    if (response != null) {
                                        if (status == EnumSearchStatus.HOTSPOT_SEARCH_SUCCESS) {
                                            // The map is wiped before redrawing, which removes the
                                            // current-location marker too, so it is drawn again
                                            // without moving the camera.
                                            activity.mMap.clear();
                                            activity.markCurrentLocation(false);
                                            if (response.getResponseType() ==
                                                    LSHotspotResponse.HotspotResponseType.CLUSTER) {
                                                List<LSCluster> clusterList = response.getClusters();
                                                LSHotspot hotspot;
                                                // Clusters of size 1 become normal pins and larger
                                                // ones numbered badges: sizes 5, 1 and 3 give two
                                                // badges, one pin and a hotspot count of 9.
                                                if (clusterList.size() > 0) {
                                                    for (LSCluster cluster : clusterList) {
                                                        numberOfHotspots += cluster.getSize();
                                                        if (cluster.getSize() != 1) {
                                                            activity.addClusterMarker(cluster);
                                                        } else {
                                                            hotspot = cluster.getHotspot();
                                                            activity.addHotspotMarker(hotspot);
                                                        }
                                                    }
                                                }
                                            } else if (response.getResponseType() ==
                                                    LSHotspotResponse.HotspotResponseType.HOTSPOT) {
                                                // For a HOTSPOT-type response each hotspot gets its
                                                // own pin and the count is the list length.
                                                activity.mResponseList = response.getHotspots();
                                                if (activity.mResponseList.size() > 0) {
                                                    for (LSHotspot hotspot : activity.mResponseList) {
                                                        activity.addHotspotMarker(hotspot);
                                                    }
                                                    numberOfHotspots = activity.mResponseList.size();
                                                }
                                            }
                                            activity.mNumberOfHotspots = numberOfHotspots;
                                            activity.mFragment.updateSize(activity.mNumberOfHotspots);
                                        }
                                    }
                                } catch (NullPointerException e) {
                                    Log.e(TAG, e.getMessage());
                                }
                            }
                        });

                    } else if (status == EnumSearchStatus.HOTSPOT_SEARCH_FAILED) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (!activity.isActivityDestroyed && !activity.isFinishing()) {
                                    activity.showErrorDialog();
                                }
                            }
                        });
                    }
                    // Posted after the success or failure runnable, so the spinner hides only once
                    // the markers are drawn or the error dialog is up.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            activity.disableMapWithProgress(activity, View.GONE, true);
                        }
                    });
                }
            }
        }
    }

    /**
     * Runs on the background HandlerThread: it geocodes search text with retries and keeps asking
     * for location to be enabled. The activity is held weakly and messages are ignored once it is
     * gone or finishing.
     */
    private static class InternalHandler extends Handler {
        private final WeakReference<MapsActivity> mActivityRef;

        /**
         * Counts retry messages for the current search; an initial search message resets it.
         */
        private int mRetries = 0;

        InternalHandler(Looper looper, MapsActivity mapsActivity) {
            super(looper);
            mActivityRef = new WeakReference<>(mapsActivity);
        }

        /**
         * Geocodes the text to one address and animates the camera there, with the list context
         * set to "near" the text. A non-string or empty message does nothing; an IOException
         * schedules a retry 10 seconds later.
         */
        private void searchLocation(final Message msg, final MapsActivity mapsActivity) {
            String searchString = "";
            String addressString = "";
            if ((msg != null) && (msg.obj != null) && (msg.obj instanceof String)) {
                searchString = (String) msg.obj;
                addressString = searchString;
            }

            if (!searchString.equals("")) {
                final Geocoder geocoder = new Geocoder(mapsActivity.getBaseContext());
                List<Address> addressList = null;

                try {
                    addressList = geocoder.getFromLocationName(searchString, 1);
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage());

                    // The geocoder may fail with IOException; retry later through the internal handler.
                    final Message retryMessage = new Message();
                    retryMessage.what = HMSG_RETRY_GEOCODE_SEARCH;
                    retryMessage.obj = addressString;

                    // The retry carries the same text, so each retry geocodes the original search
                    // again.
                    sendMessageDelayed(retryMessage, 10000);

                    return;
                }

                if ((addressList != null) && (addressList.size() > 0)) {
                    Log.i(TAG, "addressList size ", addressList.size());

                    final Address firstAddress = addressList.get(0);
                    final LatLng latLng = new LatLng(firstAddress.getLatitude(), firstAddress.getLongitude());
                    final String location = addressString;
                    // The camera and fragment must be changed on the UI thread; the map is
                    // unfrozen only if it exists.
                    mapsActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (mapsActivity.mMap != null) {
                                mapsActivity.disableMapWithProgress(mapsActivity, View.GONE, true);
                                mapsActivity.mMap.animateCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(latLng, (float)
                                        mapsActivity.getZoomForMetersWide(latLng.latitude)));
                            }
                            if (mapsActivity.mFragment != null) {
                                String searchText = "";
                                searchText = String.format(mapsActivity.getString(R.string.ls_near_text), location);
                                mapsActivity.mFragment.updateNearbyHotspotContext(searchText);
                            }
                        }
                    });
                } else {
                    Log.i(TAG, "addressList size ", addressList != null ? addressList.size() : 0);
                    mapsActivity.disableMapWithProgress(mapsActivity, View.GONE, true);
                    Toast.makeText(mapsActivity.getApplicationContext(), mapsActivity.getString(R.string
                            .ls_geocoding_retry_message), Toast.LENGTH_LONG).show();
                }

            }
        }

        private void showLocationNotFoundError(final MapsActivity mapsActivity) {
            mapsActivity.disableMapWithProgress(mapsActivity, View.GONE, true);
            Toast.makeText(mapsActivity.getApplicationContext(), mapsActivity.getString(R.string
                    .ls_geocoding_retry_message), Toast.LENGTH_LONG).show();
        }

        @Override
        public void handleMessage(Message msg) {
            MapsActivity mapsActivity = mActivityRef.get();
            // A message arriving after the activity is collected or finishing is dropped.
            if (mapsActivity != null && !mapsActivity.isFinishing()) {
                if (msg.what == HMSG_LOCATION_ENABLE) {
                    if (LSCore.getLocationHelper().requestLocationEnable(mapsActivity)) {
                        mapsActivity.mIsLocationRequestShown = true;
                    } else {
                        sendEmptyMessageDelayed(HMSG_LOCATION_ENABLE, 3000);
                    }
                } else if ((msg.what == HMSG_INITIAL_GEOCODE_SEARCH) || (msg.what == HMSG_RETRY_GEOCODE_SEARCH)) {
                    // The map is frozen for every geocode attempt, including retries; each outcome
                    // of searchLocation unfreezes it again.
                    mapsActivity.disableMapWithProgress(mapsActivity, View.VISIBLE, false);
                    if (msg.what == HMSG_INITIAL_GEOCODE_SEARCH) {
                        mRetries = 0;
                    } else {
                        mRetries++;
                    }

                    // Example: after seven failed retries mRetries reaches 8 on the next retry
                    // message, and the not-found toast is shown instead of a new lookup.
                    if (mRetries <= 7) {
                        searchLocation(msg, mapsActivity);
                    } else {
                        showLocationNotFoundError(mapsActivity);
                    }
                }
            }
        }
    }

    /**
     * Receives fixes from the location helper and sends them to the UI thread. Online fixes of
     * type LOCATION recenter the map; offline fixes or fixes without a connection run an offline
     * query around the fix.
     */
    private static class LocationCallback implements LSLocationListener {
        private final WeakReference<MapsActivity> mActivityRef;
        private final ListenerType mListenerType;

        private LocationCallback(MapsActivity activity, ListenerType listenerType) {
            mActivityRef = new WeakReference<>(activity);
            mListenerType = listenerType;
        }

        @Override
        public void onLocationChanged(final Location location) {
            if (mActivityRef.get() != null) {
                final MapsActivity activity = mActivityRef.get();
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            // The fix is stored before anything else so later list updates and
                            // markers can use it.
                            activity.mLastLocation = location;
                            if (activity.mFragment != null) {
                                String searchText = activity.getString(R.string.ls_current_location);
                                activity.mFragment.updateNearbyHotspotContext(searchText);
                                // A LOCATION fix while connected marks the user and animates the
                                // camera; an OFFLINE_LOCATION fix or a lost connection goes to the
                                // offline query instead.
                                if ((mListenerType != ListenerType.OFFLINE_LOCATION) &&
                                        (activity.isConnected())) {
                                    if (mListenerType == ListenerType.LOCATION) {
                                        activity.markCurrentLocation(true);
                                    }
                                } else {
                                    LSCore.getHotspotFinder().performOfflineQueryByLocation(location.getLatitude(),
                                            location.getLongitude(), 0,
                                            0, null,
                                            null, activity.mOfflineHotspotResponseCallback);
                                }
                            }
                        } catch (NullPointerException e) {
                            Log.e(TAG, e.getMessage());
                        }
                    }
                });
            }
        }

        /**
         * LOCATION is used by the current-location button, map startup and permission results;
         * OFFLINE_LOCATION by the offline map.
         */
        enum ListenerType {
            LOCATION, OFFLINE_LOCATION
        }
    }

    /**
     * Receives the bound search for the list. Only successful HOTSPOT responses are used:
     * duplicates are removed and hotspots outside the bounds stored at search start are dropped
     * before the list fragment is updated.
     */
    private static class NearbyHotspotSearchCallback implements ILSHotspotResponseCallback {
        private final WeakReference<MapsActivity> mMapsActivityReference;
        private LatLngBounds mLatLngBounds;

        private NearbyHotspotSearchCallback(MapsActivity activity) {
            mMapsActivityReference = new WeakReference<>(activity);
        }

        private boolean isLSHotspotWithinBound(LatLngBounds latLngBounds, LSHotspot hotspot) {
            LatLng hotspotLatLng = new LatLng(hotspot.getLatitude(), hotspot.getLongitude());
            return latLngBounds.contains(hotspotLatLng);
        }

        /**
         * Called by initiateSearch before each bound search, so filtering uses the region that was
         * actually queried.
         */
        private void setLatLangBounds(LatLngBounds latLngBounds) {
            mLatLngBounds = latLngBounds;
        }

        @Override
        public void onHotspotResponse(final EnumSearchStatus status, final LSHotspotResponse response, final int errorCode) {
            if (mMapsActivityReference.get() != null) {
                final MapsActivity activity = mMapsActivityReference.get();
                Log.i(TAG, "Status : " + status + " ErrorCode: " + errorCode);
                if ((status == EnumSearchStatus.HOTSPOT_SEARCH_SUCCESS) && (response != null)) {
                    try {
                        if ((status == EnumSearchStatus.HOTSPOT_SEARCH_SUCCESS) &&
                                (response.getResponseType() == LSHotspotResponse.HotspotResponseType.HOTSPOT)) {
                            // A LinkedHashSet drops hotspots that are equal by equals while
                            // keeping the response order.
                            LinkedHashSet<LSHotspot> responseList = new LinkedHashSet<>(response.getHotspots());
                            final List<LSHotspot> withinScreenBoundHotspots = new ArrayList<>();
                            // Without stored bounds nothing passes, and the list is updated with
                            // an empty result.
                            if (mLatLngBounds != null) {
                                for (LSHotspot hotspot : responseList) {
                                    if (isLSHotspotWithinBound(mLatLngBounds, hotspot)) {
                                        withinScreenBoundHotspots.add(hotspot);
                                    }
                                }
                            }

                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    activity.mFragment.updateDataSet(withinScreenBoundHotspots, activity.mLastLocation);
                                }
                            });
                        }

                    } catch (NullPointerException e) {
                        Log.e(TAG, e.getMessage());
                    }
                }
            }
        }
    }

    /**
     * Receives offline database text searches. A non-empty match fills the list; an empty one
     * clears it, shows a hint that depends on whether any locations are saved, and opens the error
     * dialog.
     */
    private static class OfflineSearchCallback implements ILSHotspotResponseCallback {
        private final WeakReference<MapsActivity> mActivityReference;

        private OfflineSearchCallback(MapsActivity activity) {
            mActivityReference = new WeakReference<>(activity);
        }

        @Override
        public void onHotspotResponse(final EnumSearchStatus status, final LSHotspotResponse hotspotResponse,
                                      int errorCode) {
            if (mActivityReference.get() != null) {
                final MapsActivity activity = mActivityReference.get();
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if ((status == EnumSearchStatus.OFFLINE_SEARCH_SUCCESS) &&
                                    (hotspotResponse != null)) {
                                if ((hotspotResponse.getResponseType() == LSHotspotResponse.HotspotResponseType.HOTSPOT)
                                        && (hotspotResponse.getHotspots() != null)) {
                                    if (hotspotResponse.getHotspots().size() > 0) {
                                        String searchText = "";
                                        activity.mFragment.updateNearbyHotspotContext(searchText);
                                        activity.mFragment.updateSize(hotspotResponse.getHotspots().size());
                                        activity.mFragment.updateDataSet(hotspotResponse.getHotspots(),
                                                activity.mLastLocation);
                                    } else {
                                        Log.i(TAG, "No saved locations");

                                        activity.mFragment.updateSize(0);
                                        activity.mFragment.updateDataSet(hotspotResponse.getHotspots(),
                                                activity.mLastLocation);
                                        //We go here when there are saved locations though not matching
                                        if (LSCore.getHotspotFinder().getSavedOfflineLocations().size() > 0) {
                                            activity.mFragment.setOfflineMsg(activity
                                                    .getString(R.string.ls_offline_list_search_locations));
                                        } else { //We go here when no saved locations are available
                                            activity.mFragment.
                                                    setOfflineMsg(activity.getString(R.string.ls_offline_list_no_locations));
                                        }

                                        // The error dialog is skipped once the activity is
                                        // destroyed or finishing, since the callback may arrive
                                        // late.
                                        if (!activity.isActivityDestroyed && !activity.isFinishing()) {
                                            activity.showErrorDialog();
                                        }
                                    }

                                }
                            }
                        } catch (NullPointerException e) {
                            Log.e(TAG, e.getMessage());
                        }
                    }
                });
            }
        }
    }

    /**
     * Downloads one photo for the image header. Results arrive on the UI thread, replace the
     * default photo on the first success, and cancel the timeout once every expected photo has
     * arrived.
     */
    private class HotspotImageDownloader extends AsyncTask<String, Integer, Bitmap> {
        private int mType;

        HotspotImageDownloader(int type) {
            mType = type;
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            // Runs off the UI thread; params[0] is the URL from requestImage.
            return HotspotUtils.HttpGetImage(params[0]);
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // Downloads cancelled by a new hotspot or the timeout must not add photos to the new
            // hotspot's pager.
            if (isCancelled()) {
                return;
            }

            // Only non-null results count, so a failed download keeps the counter below the total
            // and the timeout path later cancels the rest.
            if (mType == PHOTO_TYPE && result != null) {
                ++photoDownloadFinishCounter;
            }

            if (mType == PHOTO_TYPE) {
                synchronized (this) {
                    if (result != null) {
                        // When the only photo is the default one, compared pixel by pixel with a
                        // freshly decoded copy, it is removed so the real photos replace it.
                        if (mPhotosList.size() == 1) {
                            Bitmap defaultBitmap = BitmapFactory.decodeResource(getResources(), R.drawable
                                    .hotelphoto);
                            if (mPhotosList.get(0).sameAs(defaultBitmap)) {
                                mPhotosList.clear();
                            }
                        }
                        mPhotosList.add(result);
                        mPhotoProgressBar.setVisibility(View.GONE);
                        mTabLayout.setVisibility(View.VISIBLE);
                        updatePhotos();
                    }
                    // If all photos are downloaded, count down is canceled
                    if (photoDownloadFinishCounter == mTotalPhotoNumber && mPhotoDownloadCountDown != null) {
                        mPhotoDownloadCountDown.cancel();
                        mPhotoDownloadCountDown = null;
                        Log.d(TAG, "cancel mPhotoDownloadCountDown.");
                    }

                }
            }
        }
    }

    /**
     * Timeout for a batch of photo downloads. When it finishes it posts IMAGEDOWNLOAD_TIMEOUT with
     * the type in arg1 to mOnCallback, which cancels the remaining downloads.
     */
    private class ImageDownloadCountDown extends CountDownTimer {
        private int mType;

        /**
         * @param millisInFuture    The number of millis in the future from the call
         *                          to {@link #start()} until the countdown is done and {@link #onFinish()}
         *                          is called.
         * @param countDownInterval The interval along the way to receive
         *                          {@link #onTick(long)} callbacks.
         * @param type              PHOTO_TYPE.
         */
        ImageDownloadCountDown(long millisInFuture, long countDownInterval, int type) {
            super(millisInFuture, countDownInterval);

            mType = type;
        }

        @Override
        public void onFinish() {

            Message timeoutMessage = mOnCallback.obtainMessage();
            timeoutMessage.what = HotspotUtils.MessageType.IMAGEDOWNLOAD_TIMEOUT.ordinal();
            timeoutMessage.arg1 = mType;
            mOnCallback.sendMessage(timeoutMessage);
        }

        @Override
        public void onTick(long millisUntilFinished) {
        }
    }

    /**
     * Pager adapter over the shared mPhotosList; each page is a new center-cropped ImageView for
     * one bitmap.
     */
    private class ImagePagerAdapter extends PagerAdapter {
        void clear() {
            mPhotosList.clear();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            ImageView view = (ImageView) object;
            container.removeView(view);
        }

        @Override
        public int getCount() {
            return mPhotosList.size();
        }

        /**
         * Pages are ImageViews, never Bitmaps, so this always returns -2, which is
         * PagerAdapter.POSITION_NONE, and every page is rebuilt on notifyDataSetChanged.
         */
        @Override
        public int getItemPosition(Object object) {
            int index = -2;
            if (object instanceof Bitmap) {
                index = mPhotosList.indexOf(object);
                if (index == -1)
                    index = -2;
            }
            return index;
        }

        /**
         * Each new page is added at child index 0 of the container.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            ImageView view = new ImageView(getApplicationContext());
            view.setImageBitmap(mPhotosList.get(position));
            view.setScaleType(ImageView.ScaleType.CENTER_CROP);
            container.addView(view, 0);
            return view;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

    /**
     * Handles marker taps. A non-community hotspot pin becomes the selected pin and opens the
     * detail sheet collapsed; a marker without a hotspot tag, such as a cluster badge or the
     * current-location marker, zooms in one level.
     */
    private class MarkerClickListener implements GoogleMap.OnMarkerClickListener {

        @Override
        public boolean onMarkerClick(com.google.android.gms.maps.model.Marker marker) {

            Object tag = marker.getTag();

            if (tag != null && tag instanceof LSHotspot) {

                LSHotspot hotspot = (LSHotspot) tag;

                // Community hotspot taps are consumed but open nothing.
                if (!isCommunityHotspot(hotspot)) {

                    if (mSelectedMarker != null && mSelectedMarker.isVisible()) {

                        mSelectedMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.marker));
                        mSelectedMarkerUid = "";
                    }

                    // The tapped marker is removed and drawn again with its uid stored, so
                    // addHotspotMarker gives it the selected icon and stores it as
                    // mSelectedMarker.
                    if (marker.isVisible()) {

                        LSHotspot hotspot1 = (LSHotspot) marker.getTag();
                        marker.remove();
                        mSelectedMarkerUid = hotspot1.getUid();
                        addHotspotMarker(hotspot1);
                    }


                    hideKeyboard();

                    hideLSInfoPopup();

                    popLSInfoUpBottomSheet(hotspot, LSInfoBottomSheetBehavior.STATE_COLLAPSED);
                }
            } else {
                // Zooms in by one level around a point just above the marker: with a cluster icon
                // 120 pixels tall the target is 30 pixels higher on screen than the marker's
                // position.
                float newZoom = mMap.getCameraPosition().zoom + 1;
                Projection projection = mMap.getProjection();
                Point pointToProject = projection.toScreenLocation(marker.getPosition());
                LatLng toLatLng = projection.fromScreenLocation(new Point(pointToProject.x,
                        pointToProject.y - mClusterIconHeight / 4));
                mMap.animateCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(toLatLng, newZoom));
            }

            // Returning true consumes the tap, so the map's default marker handling does not run.
            return true;
        }

    }

    /**
     * Text view that measures as a square of its larger side and draws its content centered within
     * it, giving the cluster badge its circle shape.
     */
    @SuppressLint("AppCompatCustomView")
    private static class SquareTextView extends TextView {

        private int mOffsetTop = 0;
        private int mOffsetLeft = 0;

        public SquareTextView(Context context) {
            super(context);
        }

        public SquareTextView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public SquareTextView(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
        }

        @Override
        public void draw(Canvas canvas) {

            // Shifts drawing by half the added space: measured at 80 by 50, the view becomes 80 by
            // 80 and the content moves down 15 pixels.
            canvas.translate(mOffsetLeft / 2, mOffsetTop / 2);

            super.draw(canvas);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

            // Measures normally first, then grows the smaller side to the larger one and records
            // the difference as the offset used by draw.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            int width = getMeasuredWidth();
            int height = getMeasuredHeight();
            int newDimen = Math.max(width, height);
            if (width > height) {
                mOffsetTop = width - height;
                mOffsetLeft = 0;
            } else {
                mOffsetTop = 0;
                mOffsetLeft = height - width;
            }
            setMeasuredDimension(newDimen, newDimen);
        }
    }

    /**
     * Receives offline queries made around a location fix. Results are deduplicated into the list,
     * then the sliding layer opens with a no-locations message, opens plainly when a provider is
     * on, or shows the saved-locations message.
     */
    private class OfflineHotspotResponseCallback implements ILSHotspotResponseCallback {
        /**
         * The location helper is read once when the callback is built in onCreate.
         */
        LSLocationHelper locationHelper = LSCore.getLocationHelper();
        private final WeakReference<MapsActivity> mActivityReference;

        private OfflineHotspotResponseCallback(MapsActivity activity) {
            mActivityReference = new WeakReference<>(activity);
        }

        @Override
        public void onHotspotResponse(final EnumSearchStatus status, final LSHotspotResponse hotspotResponse, int errorCode) {
            if (mActivityReference.get() != null) {
                final MapsActivity activity = mActivityReference.get();
                if ((status == EnumSearchStatus.OFFLINE_SEARCH_SUCCESS) &&
                        (hotspotResponse.getResponseType() == LSHotspotResponse.HotspotResponseType.HOTSPOT)) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Duplicates are removed by equals while keeping order before the
                                // list is filled.
                                final Set<LSHotspot> uniqueHotspots = new LinkedHashSet<>(hotspotResponse.getHotspots());
                                final List<LSHotspot> hotspots = new ArrayList<>(uniqueHotspots);
                                activity.mFragment.updateSize(hotspots.size());
                                activity.mFragment.updateDataSet(hotspots, activity.mLastLocation);
                                if (mSlidingLayer != null) {
                                    //We go here when there are no saved locations at all
                                    //or saved locations but not matching
                                    if (hotspotResponse.getHotspots().size() == 0) {
                                        Log.i(TAG, "No saved locations");
                                        mSlidingLayer.openLayer(false);
                                        mFragment.setOfflineMsg(getString(R.string.ls_offline_list_no_locations));
                                    } else if (locationHelper.isAnyProviderEnabled(getApplicationContext())) {
                                        mSlidingLayer.openLayer(false);
                                        Log.i(TAG, "GPS is on and wifi is off with saved locations");
                                    } else {
                                        displayOfflineMessage();
                                    }

                                }
                            } catch (NullPointerException e) {
                                Log.e(TAG, e.getMessage());
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Reports progress of an offline-area download as a toast. mKey is the name the user gave the
     * area, shown in the starting and failure messages.
     */
    private static class OfflineDownloadCallback implements ILSOfflineDownloadCallback {
        private final WeakReference<MapsActivity> mActivity;
        private final String mKey;

        private OfflineDownloadCallback(MapsActivity activity, String key) {
            mActivity = new WeakReference<>(activity);
            mKey = key;
        }

        @Override
        public void onDownloadStatus(final int errorCode,
                                     final LSOfflineLocationEntity savedLocation) {
            if (mActivity.get() != null) {
                final MapsActivity activity = mActivity.get();
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            String messageText;

                            // errorCode selects the toast text: 112 with a saved entity names the
                            // saved location, 111 announces the start, 110 and 114 have their own
                            // messages, and any other code reports failure. Only 111 keeps the map
                            // frozen with the spinner; every other code restores it.
                            if (errorCode == 112 && savedLocation != null) {
                                String displayToast = savedLocation.getName();
                                messageText = activity.getString(R.string.ls_saved_location, displayToast);
                                activity.disableMapWithProgress(activity, View.GONE, true);
                            } else if (errorCode == 111) {
                                messageText = activity.getString(R.string.ls_starting_to_download, mKey);
                                activity.disableMapWithProgress(activity, View.VISIBLE, false);
                            } else if (errorCode == 110) {
                                messageText = activity.getString(R.string.ls_already_saved_location);
                                activity.disableMapWithProgress(activity, View.GONE, true);
                            } else if (errorCode == 114) {
                                messageText = activity.getString(R.string.ls_saved_location_max_limit_reached);
                                activity.disableMapWithProgress(activity, View.GONE, true);
                            } else {
                                messageText = activity.getString(R.string.ls_failed_to_save, mKey);
                                activity.disableMapWithProgress(activity, View.GONE, true);
                            }
                            Toast.makeText(activity, messageText, Toast.LENGTH_SHORT).show();
                        } catch (NullPointerException e) {
                            Log.e(TAG, e.getMessage());
                        }
                    }
                });
            }
        }
    }

    /**
     * mOnCallback is used for communication between MapsActivity and HotspotSearchGP* classes.
     */
    private Handler mOnCallback = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Created during field initialization on the main thread, this handler runs there, so
            // place results and timeouts can touch views directly. Each message reads the shared
            // place record from HotspotDataStore.
            HotspotGPRecord hotspotGPRecord = HotspotDataStore.mHotspotGPRecord;
            // A basic result with status "OK" leads to the detail query by its detail reference;
            // any other status refreshes the display, and a "REQUEST_DENIED" status with a hotspot
            // marker selected also starts a new query through the API key handler.
            if (msg.what == HotspotUtils.MessageType.GP_BASIC_RESULT.ordinal()) {
                if (hotspotGPRecord != null && hotspotGPRecord.getmStatus() != null && hotspotGPRecord.getmStatus()
                        .equalsIgnoreCase("OK")) {
                    String detailReference = hotspotGPRecord.getmDetailReference();
                    searchForGPDetail(detailReference);
                } else {
                    Log.e(TAG, "mHotspotGPRecord status is not OK!");
                    if (hotspotGPRecord != null && hotspotGPRecord.getmStatus() != null && hotspotGPRecord
                            .getmStatus().equalsIgnoreCase("REQUEST_DENIED") &&
                            mSelectedMarker != null && mSelectedMarker.getTag() != null &&
                            mSelectedMarker.getTag() instanceof LSHotspot) {

                        //Send another GP query through the API key handler
                        LSHotspot hotspot = (LSHotspot) mSelectedMarker.getTag();
                        String searchedSite = hotspot.getMapSearchName();
                        HotspotSearchAPIKeyHandler hotspotSearchAPIKeyHandler =
                                new HotspotSearchAPIKeyHandler(MapsActivity.this, mOnCallback,
                                        String.valueOf(hotspot.getLatitude()), String.valueOf(hotspot.getLongitude()), searchedSite);
                        hotspotSearchAPIKeyHandler.setSearchingProgressDialog(false);
                        hotspotSearchAPIKeyHandler.search();
                    }
                    setDisplay();
                }
            } else if (msg.what == HotspotUtils.MessageType.GP_DETAIL_RESULT.ordinal()) {
                // A detail result with status "OK" fills the phone and website links and starts
                // the photo downloads; the display is refreshed in both cases.
                if (hotspotGPRecord != null && hotspotGPRecord.getmStatus() != null && hotspotGPRecord.getmStatus()
                        .equalsIgnoreCase("OK")) {
                    updateLSContentInfo(hotspotGPRecord);

                    List<String> photoReferenceList = new ArrayList<String>();
                    // Photo references are the keys of the record's map, so their order follows
                    // that map and decides which five are downloaded.
                    for (String photoReference : hotspotGPRecord.getmPhotoReferenceMap().keySet()) {
                        photoReferenceList.add(photoReference);
                    }
                    searchForGPPhoto(photoReferenceList);
                } else {
                    Log.e(TAG, "mHotspotRecord or mHotspotGPRecord is null!!");
                }
                setDisplay();
            } else if (msg.what == HotspotUtils.MessageType.IMAGEDOWNLOAD_TIMEOUT.ordinal()) {
                if (msg.arg1 == PHOTO_TYPE) {
                    for (int i = 0; i < mPhotoDownloaderList.size(); i++) {
                        if (mPhotoDownloaderList != null && mPhotoDownloaderList.get(i) != null) {
                            mPhotoDownloaderList.get(i).cancel(true);
                        }
                        if (mPhotosList.size() == 0) {
                            mViewPager.setVisibility(View.GONE);
                        }
                    }
                    mPhotoProgressBar.setVisibility(View.GONE);
                }
            } else if (msg.what == HotspotUtils.MessageType.BACKKEY_PRESSED.ordinal()) {
                finish();
            } else if (msg.what == HotspotUtils.MessageType.ERROR_DIALOG_OK.ordinal()) {
                finish();
            }
        }
    };
    /**
     * Number of photo downloads that returned a bitmap for the current hotspot; reset by
     * searchForGPPhoto.
     */
    private int photoDownloadFinishCounter = 0;
    /**
     * Timer of the current photo batch; null once all photos have arrived.
     */
    private ImageDownloadCountDown mPhotoDownloadCountDown;

    /**
     * Number of downloads started for the current hotspot, at most five; compared with the finish
     * counter.
     */
    private int mTotalPhotoNumber;
    /**
     * Type value passed to downloaders and the timer; both timeout and completion handling act
     * only for this type.
     */
    private final int PHOTO_TYPE = 0;
    /**
     * Bitmaps shown in the pager, shared by the adapter, the downloaders and the timeout handler,
     * all on the UI thread. setParallaxContent seeds it with the default photo.
     */
    private List<Bitmap> mPhotosList = new ArrayList<Bitmap>();
    private ProgressBar mPhotoProgressBar;
    /**
     * Downloads started for the current hotspot, kept so a new hotspot or the timeout can cancel
     * them.
     */
    private List<HotspotImageDownloader> mPhotoDownloaderList = new ArrayList<HotspotImageDownloader>();
}
