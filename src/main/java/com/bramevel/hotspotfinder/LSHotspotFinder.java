/*
 * Queues hotspot searches, gets a location fix for them and hands each search to a search handler,
 * alongside offline downloads and offline database lookups. Public calls build a request, then
 * either add it with its callback to mRequestList under mSyncLock or post an event right away.
 * Events go through postEvent, and onEvent routes each one to a single handler method. Nearby
 * online searches wait in the list through a permission check, a location request and a 30 s
 * timer; a location update or a timeout empties the list. The search and download work itself runs
 * in separate handler objects, which are started here.
 */
package com.bramevel.hotspotfinder;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.support.v4.content.ContextCompat;

import com.bramevel.ILSHotspotFinder;
import com.bramevel.ILSHotspotResponseCallback;
import com.bramevel.ILSOfflineDownloadCallback;
import com.bramevel.db.entity.LSOfflineLocationEntity;
import com.bramevel.hotspotfinder.constants.EnumMediaType;
import com.bramevel.hotspotfinder.constants.EnumSearchStatus;
import com.bramevel.hotspotfinder.constants.EnumSiteType;
import com.bramevel.location.LSLocationHelper;
import com.bramevel.location.LSLocationListener;
import com.bramevel.permission.ILSPermissionRequestCallback;
import com.bramevel.permission.ILSPermissionResponseCallback;
import com.bramevel.util.Log;
import com.bramevel.util.iPassHandlerThread;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public final class LSHotspotFinder extends iPassHandlerThread implements ILSHotspotFinder, LSLocationListener, ILSPermissionResponseCallback {

	/**
	 * Milliseconds. The timer posts LocationTimeoutEvent 30 s after the last startLocationTimer
	 * call unless stopLocationTimer cancels it first.
	 */
	private static final int LOCATION_TIMEOUT = 30 * 1000;
	private static final String TAG = "iPass.LocationServices.HotspotFinder";
	/**
	 * Static, so one lock is shared by every instance. It guards mRequestList, which public calls
	 * add to and the event handlers iterate and remove from.
	 */
	private static final Object mSyncLock = new Object();
    /**
     * Guards the creation, cancellation and nulling of mLocationTimer in startLocationTimer and
     * stopLocationTimer.
     */
    private static final Object mTimerLock = new Object();

	private Context mContext;
	private final String API_KEY;
	private String mCompanyId;
	/**
	 * Nearby online requests waiting for a location, each paired with its callback. Entries leave
	 * when a location update, a timeout or a refused permission reaches them.
	 */
	private List<HotspotRequestWrapper> mRequestList;
	private LSLocationHelper mLocationHelper;
	private Timer mLocationTimer;
	private ILSPermissionRequestCallback mPermissionRequestCallback;
	/**
	 * The host and endpoints are copied into each online request when it is built, so setUrlData
	 * has to run before a search is queued for its values to apply.
	 */
	private String mDefaultHSFHostname;
    private String mClusterSearchEndPoint;
    private String mNearbySearchEndPoint;

	/**
	 * The offline list, rename and delete calls check its getDatabase result for null before using
	 * it.
	 */
	private DatabaseCreator mDatabaseCreator;
	
	public LSHotspotFinder(Context context, String apiKey, String companyId, LSLocationHelper locationHelper) {

		super(TAG);

		//
		// Assign the API key for all future communications.
		//
		API_KEY = apiKey;
		mCompanyId = companyId;
		mContext = context;
		mLocationHelper = locationHelper;
		mRequestList = new ArrayList<>();

		// The database is created before the thread is started, so events handled later are passed
		// the database this creator holds.
		mDatabaseCreator = new DatabaseCreator(context);
		mDatabaseCreator.createDb();

		// Started last, after every field above has been assigned.
		super.start();

	}
	
	/**
	 * Look if the location permission has been granted to the app. If not, the permission request is raised through the implemented callback.
	 * @param context	: The calling context
	 * @return boolean	: true if permission granted, false otherwise.
	 */
	private boolean checkPermission(Context context, ILSPermissionRequestCallback permissionCallback) {
		// Only fine location counts. When it is missing, the request is raised with this object as
		// the response callback, so the answer comes back through onPermissionResponse.
		boolean hasPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) 
				== PackageManager.PERMISSION_GRANTED;		
		if (!hasPermission) {
			if (permissionCallback != null) {
				permissionCallback.onPermissionRequest(new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, this);
			}
		}
		return hasPermission;
	}

	private NearbyOnlineRequest createNearbyHotspotRequest(float radius, int limit, EnumSiteType siteType, EnumMediaType mediaType) {
		NearbyOnlineRequest request = new NearbyOnlineRequest();
		request.setUrl(mDefaultHSFHostname);
		request.setEndPoint(mNearbySearchEndPoint);
		request.setApiKey(API_KEY);
		request.setCustomerId(mCompanyId);
		//
		// Limit value should not be below 0 and above 5000
		//
		if (limit <= 0 || limit > 5000) {
			limit = 5000;
		}
		//
		// Radius should not be below 0 and beyond 30
		//
		if (radius <= 0.0f || radius > 30.0f) {
            radius = 30.0f;
        }
		request.setRadius(radius);
		request.setLimit(limit);
		// A null type leaves the field unset, and getRequest then leaves out the sitetype or
		// mediatype parameter.
		if (siteType != null) {
			request.setSiteType(siteType.toString());
		}
		if (mediaType != null) {
			request.setMediaType(mediaType.toString());
		}
		return request;
	}

    /**
     * Takes the box corners as given, with no size check. The request never enters mRequestList
     * and needs no location fix.
     */
    private OnlineClusterRequest createOnlineClusterRequest(double northLatitude,
                                                            double northLongitude,
                                                            double southWestLatitude,
                                                            double southWestLongitude) {

        OnlineClusterRequest request = new OnlineClusterRequest();

        request.setUrl(mDefaultHSFHostname);
        request.setEndPoint(mClusterSearchEndPoint);
        request.setApiKey(API_KEY);
        request.setCustomerId(mCompanyId);

        request.setNorthEastLat(northLatitude);
        request.setNorthEastLong(northLongitude);
        request.setSouthWestLat(southWestLatitude);
        request.setSouthWestLong(southWestLongitude);

        return request;
    }

	/**
	 * Only posts the event. The permission check and location request run later, in
	 * onRequestLocationEvent.
	 */
	private void requestLocation() {
		super.postEvent(new RequestLocationEvent());
	}
	
	/**
	 * Reports progress, then arms the timeout before registering for location, so a fix that never
	 * arrives still ends the wait. This runs once per pending wrapper and each call restarts the
	 * timer, so the 30 s count starts from the last call.
	 */
	private void initiateLocationRequest(ILSHotspotResponseCallback responseCallback) {
		responseCallback.onHotspotResponse(EnumSearchStatus.INITIATING_LOCATION_REQUEST, null, 0);
		startLocationTimer();
		mLocationHelper.registerListener(true, this);
	}

	private void onRequestLocationEvent(RequestLocationEvent event) {
		// Checked once for the whole list. If permission is not granted, this may already raise a
		// request through the permission callback.
		boolean isPermissionGranted = checkPermission(mContext, mPermissionRequestCallback);
		synchronized (mSyncLock) {
			Iterator<HotspotRequestWrapper> iterator = mRequestList.iterator();
			while (iterator.hasNext()) {
				HotspotRequestWrapper wrapper = iterator.next();
				ILSHotspotResponseCallback responseCallback = wrapper.mResponseCallback;
				if (responseCallback != null) {
					// On success the wrapper stays queued so the coming location update can serve
					// it.
					if (isPermissionGranted) {
						initiateLocationRequest(responseCallback);
					} else {
						// With a request callback set, the wrapper is kept and waits for
						// onPermissionResponse. Without one, permission cannot be obtained, so the
						// request fails and leaves the list.
						if (mPermissionRequestCallback != null) {
							responseCallback.onHotspotResponse(EnumSearchStatus.LOCATION_PERMISSION_NOT_AVAILABLE, null, 0);
						} else {
							// 101: location permission not available
							responseCallback.onHotspotResponse(EnumSearchStatus.HOTSPOT_SEARCH_FAILED, null, 101);
							iterator.remove();
						}
					}
				}
			}
		}
	}

	private void onLocationUpdateEvent(LocationUpdateEvent event) {
		Location location = event.mLocation;
		// Stopped before the list is drained, so a pending timer does not later post a timeout for
		// these requests.
		stopLocationTimer();
		synchronized (mSyncLock) {
			Iterator<HotspotRequestWrapper> iterator = mRequestList.iterator();
			while(iterator.hasNext()) {
				HotspotRequestWrapper wrapper = iterator.next();
				ILSHotspotResponseCallback responseCallback = wrapper.mResponseCallback;
				if (responseCallback != null) {
					if (location != null) {
						responseCallback.onHotspotResponse(EnumSearchStatus.LOCATION_FOUND, null, 0);
						// Only online hotspot requests receive the location and go on to a search.
						// Any other request type is reported LOCATION_FOUND and then dropped with
						// the wrapper.
						BaseHotspotRequest baseRequest = wrapper.mBaseHotspotRequest;
						if (baseRequest != null && baseRequest instanceof OnlineHotspotRequest) {
							OnlineHotspotRequest request = (OnlineHotspotRequest) baseRequest;
							request = updateRequest(request, location);
							super.postEvent(new InitiateSearchEvent(request, responseCallback));
						}
					} else {
						// 102: no location fix
						responseCallback.onHotspotResponse(EnumSearchStatus.HOTSPOT_SEARCH_FAILED, null, 102);
					}
				}
				// Every wrapper is removed whatever its outcome, so one update serves the whole
				// queue. Requests waiting for a device fix and requests queued with caller
				// coordinates all take whichever location arrives first.
				iterator.remove();
			}
		}
	}

	/**
	 * Fails every waiting request with 102 and clears the list, including wrappers with a null
	 * callback.
	 */
	private void onLocationTimeoutEvent(LocationTimeoutEvent event) {
		synchronized (mSyncLock) {
			Iterator<HotspotRequestWrapper> iterator = mRequestList.iterator();
			while (iterator.hasNext()) {
				HotspotRequestWrapper wrapper = iterator.next();
				ILSHotspotResponseCallback responseCallback = wrapper.mResponseCallback;
				if (responseCallback != null) {
					responseCallback.onHotspotResponse(EnumSearchStatus.HOTSPOT_SEARCH_FAILED, null, 102);
				}
				iterator.remove();
			}
		}
	}

	private void onPermissionUpdateEvent(PermissionUpdateEvent event) {
		synchronized (mSyncLock) {
			Iterator<HotspotRequestWrapper> iterator = mRequestList.iterator();
			while (iterator.hasNext()) {
				HotspotRequestWrapper wrapper = iterator.next();
				ILSHotspotResponseCallback responseCallback = wrapper.mResponseCallback;
				if (responseCallback != null) {
					// If granted, each waiting request is told and then sent on to a location
					// request, as in onRequestLocationEvent. If denied, it fails with 101 and is
					// removed.
					if (event.mIsPermissionGranted) {
						responseCallback.onHotspotResponse(EnumSearchStatus.LOCATION_PERMISSION_OBTAINED, null, 0);
						initiateLocationRequest(responseCallback);
					} else {
						responseCallback.onHotspotResponse(EnumSearchStatus.HOTSPOT_SEARCH_FAILED, null, 101);
						iterator.remove();
					}
				}
			}
		}
	}

	private void onInitiateSearchEvent(InitiateSearchEvent event) {
		BaseHotspotRequest baseRequest = event.mBaseHotspotRequest;
		if (baseRequest != null) {

			// OnlineHotspotRequest is tested first, so any request of that type goes to the nearby
			// search handler. A request of neither type is ignored without any callback.
			if (baseRequest instanceof OnlineHotspotRequest) {
                OnlineHotspotRequest request = (OnlineHotspotRequest) baseRequest;
                new OnlineHotspotSearchHandler(mContext, request, event.mResponseCallback).start();
            } else if (baseRequest instanceof OnlineClusterRequest) {
			    //
                // Initiate a cluster search
                //
                OnlineClusterRequest clusterRequest = (OnlineClusterRequest)baseRequest;
                new OnlineClusterSearchHandler(mContext, clusterRequest, event.mResponseCallback).start();
            }
		} else {

			// A null request fails with code 105.
			ILSHotspotResponseCallback responseCallback = event.mResponseCallback;
			if (responseCallback != null) {
				responseCallback.onHotspotResponse(EnumSearchStatus.HOTSPOT_SEARCH_FAILED, null, 105);
			}
		}
	}

	private void onDownloadEvent(InitiateDownloadEvent event) {
	    // The box corners and the name given to downloadOfflineLocations go to the handler
	    // together with the database as it is at this moment.
	    new OfflineDownloadHandler(mContext,
                event.mNorthEastLat,
                event.mNorthEastLong,
                event.mSouthWestLat,
                event.mSouthWestLong,
                event.mKey,
                event.mCallback, mDatabaseCreator.getDatabase()).start();
    }

    /**
     * Serves both performOfflineQueryByLocation and searchOfflineDb, which differ only in the
     * OfflineRequest they build.
     */
    private void onOfflineSearchEvent(InitiateOfflineSearch event) {
	    new OfflineSearchHandler(event.mOfflineRequest, event.mCallback, mDatabaseCreator.getDatabase()).start();
    }

	/**
	 * Halves the corner-to-corner distance that Location.distanceTo gives in metres, divides it by
	 * 1609.34 and sends it as the "miles" radius. Example: corners 10,000 m apart give 5000 /
	 * 1609.34 ≈ 3.11. The fourth argument is applied as a longitude. A zero-size box yields 0,
	 * which createNearbyHotspotRequest turns into 30.
	 */
	private float findRadius(double nLat, double nLong, double sLat, double sWlat) {
	    Location northWest = new Location("");
	    northWest.setLatitude(nLat);
	    northWest.setLongitude(nLong);
	    Location southEast = new Location("");
	    southEast.setLatitude(sLat);
	    southEast.setLongitude(sWlat);

	    float result = (float) (southEast.distanceTo(northWest) / 2.0f / 1609.34);

        return result;
    }

	/**
	 * Writes the fix into the request itself and returns the same object. A null request or
	 * location leaves it unchanged.
	 */
	private OnlineHotspotRequest updateRequest(OnlineHotspotRequest request, Location location) {
		if (request != null && location != null) {
			request.setLatitude(location.getLatitude());
			request.setLongitude(location.getLongitude());
		}
		return request;
	}

	/**
	 * Routes each event to its handler by type; an event of any other type is ignored.
	 */
	@Override
	protected void onEvent(AbstractEvent event) {
		if (event instanceof RequestLocationEvent) {
			onRequestLocationEvent((RequestLocationEvent) event);
		} else if (event instanceof LocationUpdateEvent) {
			onLocationUpdateEvent((LocationUpdateEvent) event);
		} else if (event instanceof PermissionUpdateEvent) {
			onPermissionUpdateEvent((PermissionUpdateEvent) event);
		} else if (event instanceof LocationTimeoutEvent) {
			onLocationTimeoutEvent((LocationTimeoutEvent) event);
		} else if (event instanceof InitiateSearchEvent) {
			onInitiateSearchEvent((InitiateSearchEvent) event);
		} else if (event instanceof InitiateDownloadEvent) {
            onDownloadEvent((InitiateDownloadEvent) event);
        } else if( event instanceof InitiateOfflineSearch) {
		    onOfflineSearchEvent((InitiateOfflineSearch) event);
        }
	}
	
	/**
	 * Stops any earlier timer first, so an older timeout is cancelled instead of running alongside
	 * the new one. The TimerTask only posts an event, so list handling stays in
	 * onLocationTimeoutEvent.
	 */
	private void startLocationTimer() {
		try {
		    stopLocationTimer();
		    //
            // Lock to ensure thread safety as this code can be called
            // by multiple threads.
            //
            synchronized (mTimerLock) {
                mLocationTimer = new Timer();
                mLocationTimer.schedule(new TimerTask() {

                    @Override
                    public void run() {
                        LSHotspotFinder.super.postEvent(new LocationTimeoutEvent());
                    }
                }, LOCATION_TIMEOUT);
            }
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * cancel discards the scheduled task and ends the Timer's thread, and purge clears it from the
	 * queue. Nulling the field makes a second stop do nothing.
	 */
	private void stopLocationTimer() {
		try {
		    //
            // Lock to ensure thread safety as this code can be called
            // by multiple threads.
            //
		    synchronized (mTimerLock) {
                if (mLocationTimer != null) {
                    mLocationTimer.cancel();
                    mLocationTimer.purge();
                    mLocationTimer = null;
                }
            }
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		// A null fix is dropped here, so it never reaches the queue and the timer keeps running.
		if (location != null) {
			super.postEvent(new LocationUpdateEvent(location));
		}
	}

	@Override
	public void onPermissionResponse(boolean isPermissionGranted) {
		// The answer is queued as an event, so the list is changed in onPermissionUpdateEvent like
		// every other list change.
		super.postEvent(new PermissionUpdateEvent(isPermissionGranted));
	}

	@Override
	public void performNearbyQueryByLocation(double latitude, double longitude, int radius, int limit,
			EnumSiteType siteType, EnumMediaType mediaType, ILSHotspotResponseCallback responseCallback) {
		// The radius widens from int to float. The 5000 cap here repeats the one in
		// createNearbyHotspotRequest.
		NearbyOnlineRequest request = createNearbyHotspotRequest(radius, limit > 5000 ? 5000 : limit, siteType, mediaType);
		synchronized (mSyncLock) {
			mRequestList.add(new HotspotRequestWrapper(request, responseCallback));
		}
		Location location = new Location("");
		location.setLatitude(latitude);
		location.setLongitude(longitude);
        // The supplied coordinates are posted as a location update right away, with no permission
        // check or timer. This update drains the whole queue, so any request still waiting for a
        // device fix is searched at these coordinates too.
        super.postEvent(new LocationUpdateEvent(location));
	}

	@Override
	public void performClusterQuery(double nelat, double nelong, double swlat, double swlong, ILSHotspotResponseCallback responseCallback) {
	    // Posted straight to the search step; results arrive only through responseCallback.
	    OnlineClusterRequest request = createOnlineClusterRequest(nelat, nelong, swlat, swlong);
	    super.postEvent(new InitiateSearchEvent(request, responseCallback));
    }

	@Override
	public void performNearbyOnlineQuery(final int radius, int limit, EnumSiteType siteType, EnumMediaType mediaType,
			ILSHotspotResponseCallback responseCallback) {
		NearbyOnlineRequest request = createNearbyHotspotRequest(radius, limit > 5000 ? 5000 : limit, siteType, mediaType);
		synchronized (mSyncLock) {
			mRequestList.add(new HotspotRequestWrapper(request, responseCallback));
		}
		// The search starts only after a location fix; otherwise the request ends with 101 or 102.
		requestLocation();
	}

	@Override
	public void performOfflineQueryByLocation(double latitude, double longitude, int radius, int limit, EnumSiteType siteType,
			EnumMediaType mediaType, ILSHotspotResponseCallback responseCallback) {

	    // No permission or location step is taken, and radius and limit reach the offline search
	    // unclamped.
	    OfflineNearbyRequest request = new OfflineNearbyRequest(latitude, longitude, radius, mediaType, siteType, limit);
        super.postEvent(new InitiateOfflineSearch(request, responseCallback));

    }

	@Override
	public void downloadOfflineLocations(double northEastLat, double northEastLong, double southWestLat, double southWestLong,
                                         String name, ILSOfflineDownloadCallback callback) {
        // name is stored as the event's key, which the download handler receives.
        super.postEvent(new InitiateDownloadEvent(northEastLat, northEastLong, southWestLat, southWestLong, name, callback));
	}

	@Override
	public List<LSOfflineLocationEntity> getSavedOfflineLocations() {

	    // Starts as an empty list, so a missing database returns an empty list rather than null.
	    List<LSOfflineLocationEntity> savedLocations = new ArrayList<>();
	    AppDatabase appDatabase = mDatabaseCreator.getDatabase();
	    if (appDatabase != null) {
            savedLocations = appDatabase.LSOfflineLocationDao().loadLSOfflineLocations();
        }

	    return savedLocations;
	}

    @Override
    public boolean updateOfflineLocationName(String oldName, String newName) {

	    // true only means a database existed and the update call returned; it does not say whether
	    // any row had oldName.
	    boolean didOperate = false;
        AppDatabase appDatabase = mDatabaseCreator.getDatabase();
        if (appDatabase != null) {
            appDatabase.LSOfflineLocationDao().updateLocationName(oldName, newName);
            didOperate = true;
        }
	    return didOperate;
    }

    @Override
    public boolean deleteOfflineLocationEntity(String name) {

        // As with the rename, true only means a database existed and the delete call returned.
        boolean didOperate = false;
        AppDatabase appDatabase = mDatabaseCreator.getDatabase();
        if (appDatabase != null) {
            appDatabase.LSOfflineLocationDao().deleteLSOfflineLocationEntity(name);
            didOperate = true;
        }
        return didOperate;

    }

    @Override
	public void initiateBoundSearch(final double nLat, final double nLong, final double sLat, final double sWLat,
			final ILSHotspotResponseCallback responseCallback, int limit) {
	    float radius = findRadius(nLat, nLong, sLat, sWLat);
        // Site and media type are passed as null, so neither parameter is sent.
        NearbyOnlineRequest request = createNearbyHotspotRequest(radius, (limit > 5000) ? 5000 : limit, null, null);
        synchronized (mSyncLock) {
            mRequestList.add(new HotspotRequestWrapper(request, responseCallback));
        }
        final Location location = new Location("");

        // The centre is the plain mean of each pair: latitudes 40 and 38 give 39, and longitudes
        // -74 and -72 give -73.
        location.setLatitude(getCenter(nLat, sLat));
        location.setLongitude(getCenter(nLong, sWLat));
        // Like performNearbyQueryByLocation, this drains every queued request at the box centre.
        super.postEvent(new LocationUpdateEvent(location));
	}

	private double getCenter(double a, double b) {
	    return (a + b)/2;
    }

    @Override
    public void searchOfflineDb(String name, ILSHotspotResponseCallback responseCallback) {
        OfflineQueryRequest request = new OfflineQueryRequest(name);
        super.postEvent(new InitiateOfflineSearch(request, responseCallback));
    }

    /**
     * The values stored here are read only when a request is built, so requests already queued
     * keep their old host and endpoints.
     */
    public void setUrlData(String defaultUrl, String nearbySearchEndPoint, String clusterSearchEndpoint) {
        Log.i(TAG,
                String.format("Hotspot URL Info : Host = %s, Cluster endpoint = %s, Nearby Search endpoint = %s",
                defaultUrl, clusterSearchEndpoint, nearbySearchEndPoint));

        mDefaultHSFHostname = defaultUrl;
        mNearbySearchEndPoint = nearbySearchEndPoint;
        mClusterSearchEndPoint = clusterSearchEndpoint;
    }

    /**
     * Set the companyId.
     * @param companyId	The customer Id to be set.
     */
    public void setCompanyId(String companyId) {

        // Applies only to requests built after this call.
        this.mCompanyId = companyId;
    }

    /**
     * Sets a permission request callback to be used should there be no permissions for location.
     * @param permissionRequestCallback
     */
    public void setPermissionRequestCallback(ILSPermissionRequestCallback permissionRequestCallback) {
        // Also checks at once, so a missing permission may be requested through the new callback
        // right away.
        mPermissionRequestCallback = permissionRequestCallback;
        checkPermission(mContext, mPermissionRequestCallback);
    }
	/**
	 * Carries either a device fix or a location built from caller coordinates;
	 * onLocationUpdateEvent applies it to the whole queue.
	 */
	private class LocationUpdateEvent extends AbstractEvent {
	
		private final Location mLocation;
	
		LocationUpdateEvent(Location location) {
			super("LocationUpdateEvent");
			mLocation = location;
		}
	}

	private class RequestLocationEvent extends AbstractEvent {
		RequestLocationEvent() {
			super("RequestLocationEvent");
		}
	}
	
	private class LocationTimeoutEvent extends AbstractEvent {

		LocationTimeoutEvent() {
			super("LocationTimeoutEvent");
		}
	}

	/**
	 * Carries one request and its callback past the queue. The request may be null, which
	 * onInitiateSearchEvent reports as 105.
	 */
	private class InitiateSearchEvent extends AbstractEvent {

		private final BaseHotspotRequest mBaseHotspotRequest;
		private final ILSHotspotResponseCallback mResponseCallback;

		InitiateSearchEvent(BaseHotspotRequest request, ILSHotspotResponseCallback callback) {

			super("InitiateSearchEvent");
			mBaseHotspotRequest = request;
			mResponseCallback = callback;
		}
	}

    private class InitiateDownloadEvent extends AbstractEvent {

	    private final double mNorthEastLat;
	    private final double mNorthEastLong;
	    private final double mSouthWestLat;
	    private final double mSouthWestLong;
	    /**
	     * Holds the name passed to downloadOfflineLocations.
	     */
	    private final String mKey;
	    private final ILSOfflineDownloadCallback mCallback;

	    InitiateDownloadEvent(double northEastLat, double northEastLong, double southWestLat, double southWestLong,
                              String key, ILSOfflineDownloadCallback callback) {
            super("InitiateDownloadEvent");

            this.mNorthEastLat = northEastLat;
            this.mNorthEastLong = northEastLong;
            this.mSouthWestLat = southWestLat;
            this.mSouthWestLong = southWestLong;
            this.mKey = key;
            this.mCallback = callback;
        }
    }

    private class InitiateOfflineSearch extends AbstractEvent {

	    private final OfflineRequest mOfflineRequest;
	    private final ILSHotspotResponseCallback mCallback;

        InitiateOfflineSearch(OfflineRequest request, ILSHotspotResponseCallback callback) {
            super("InitiateOfflineSearch");
            this.mOfflineRequest = request;
            this.mCallback = callback;
        }
    }

	/**
	 * Carries the answer from onPermissionResponse to onPermissionUpdateEvent.
	 */
	private class PermissionUpdateEvent extends AbstractEvent {

		private final boolean mIsPermissionGranted;
	
		PermissionUpdateEvent(boolean isPermissionGranted) {
			super("PermissionUpdateEvent");
			mIsPermissionGranted = isPermissionGranted;
		}
	}

	/**
	 * Pairs a request with its callback while it waits in mRequestList.
	 */
	private class HotspotRequestWrapper {

		private final BaseHotspotRequest mBaseHotspotRequest;
		private final ILSHotspotResponseCallback mResponseCallback;
	
		private HotspotRequestWrapper(BaseHotspotRequest request, ILSHotspotResponseCallback callback) {
			mBaseHotspotRequest = request;
			mResponseCallback = callback;
		}
	}
}
