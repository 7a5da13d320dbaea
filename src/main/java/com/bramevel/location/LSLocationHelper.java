/*
 * Gives the app one entry point for location: listeners are kept in a list, and all work on the
 * location service is queued to a single background handler thread. initialize must be called
 * first and only sets things up when Google Play Services is available. Otherwise the service and
 * handler stay null, registrations are only recorded, getLastLocation returns null and
 * requestLocationEnable returns false. Fixes reach this class through the ILocationUpdater
 * callback, are reposted to the handler thread and fanned out to listeners, where one-shot
 * listeners drop out after their first fix. The listener list is guarded by a static lock shared
 * by every instance.
 */
package com.bramevel.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.LocationSettingsResult;
import com.bramevel.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class LSLocationHelper implements ILocationUpdater {
    private static final String TAG = "LS.LocationHelper";
    private static final int HMSG_CONNECT = 1;
    private static final int HMSG_REGISTER = 2;
    private static final int HMSG_UNREGISTER = 3;
    private static final int HMSG_UPDATE = 4;
    /**
     * Static, so every helper instance contends on the same lock even though each has its own
     * listener list.
     */
    private static final Object mSyncLock = new Object();
    private BaseLocationService mLocationService;
    private static final int TWO_MINUTES = 1000 * 60 * 2;
    private Context mContext;
    private Handler mLocationHandler;
    private List<LocationListenerWrapper> mLocationListeners;

    /**
     * Pairs a listener with whether it wants one fix (true) or every fix (false).
     */
    private class LocationListenerWrapper {
        private final boolean mIsMonoUpdate;
        private final LSLocationListener mLocationListener;

        private LocationListenerWrapper(boolean isMonoUpdate, LSLocationListener locationListener) {
            super();
            mIsMonoUpdate = isMonoUpdate;
            mLocationListener = locationListener;
        }
    }

    public Location getLastLocation() {
        Location retLocation = null;
        try {
            if (null != mLocationService) {
                retLocation = mLocationService.getLastLocation();
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
        return retLocation;
    }

    private void updateLocationToListeners(final Location location) {
        synchronized (mSyncLock) {
            // Iterates over a copy so that removing one-shot wrappers from the live list does not
            // break the iteration.
            Iterator<LocationListenerWrapper> iterator =
                    new ArrayList<LocationListenerWrapper>(mLocationListeners).iterator();
            while (iterator.hasNext()) {
                LocationListenerWrapper locWrapper = iterator.next();

                if (null != locWrapper.mLocationListener) {
                    // Listener callbacks run on the handler thread while the lock is held, so a
                    // listener that registers or unregisters from another thread waits until
                    // delivery ends.
                    locWrapper.mLocationListener.onLocationChanged(location);
                }

                if (locWrapper.mIsMonoUpdate) {
                    // With two one-shot listeners and one continuous one, a fix reaches all three
                    // and leaves only the continuous one in the list.
                    mLocationListeners.remove(locWrapper);
                }
            }
        }
    }

    public LSLocationHelper(Context context) {
        mContext = context;
        mLocationListeners = new ArrayList<LocationListenerWrapper>();
    }

    private boolean isGooglePlayServicesAvailable(Context context){
    	// 0 is ConnectionResult.SUCCESS
    	if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) != 0) {
    		Log.e(TAG, "play services not available");
    		return false;
    	}
    	return true;
    }
    
    public void initialize(Context context) {
    	if (isGooglePlayServicesAvailable(context)) {
    		// The handler must exist before the connect message is sent below.
    		createLocationHandler();
    		// Only work with Google Play Services
        	mLocationService = new GooglePlayLocationService(context, this);
        	mLocationHandler.sendEmptyMessage(HMSG_CONNECT);
    	}
    }

    /*
     * Create Single HandlerThread to listen asynchronously from Main UI thread
     */
    private void createLocationHandler() {
        HandlerThread locationThread = new HandlerThread("LS.Location_Handler");
        locationThread.start();

        // Every service call is serialized on this looper, so connect, register and unregister run
        // in the order they were posted.
        mLocationHandler = new Handler(locationThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
	                case HMSG_CONNECT: {
	                    if (null != mLocationService) {
	                        mLocationService.connect();
	                    }
	                    break;
	                }
	                case HMSG_REGISTER: {
	                    // The Boolean was autoboxed by registerListener; true asks the service for
	                    // a single update.
	                    boolean isMonoUpdate = (Boolean) msg.obj;
	
	                    // Register Update
	                    if (null != mLocationService) {
	                        mLocationService.registerUpdates(isMonoUpdate);
	                    }
	
	                    break;
	                }
	                case HMSG_UNREGISTER: {
	                    // Unregister location update
	                    if (null != mLocationService) {
	                        mLocationService.unregisterUpdates();
	                    }
	                    break;
	                }
	                case HMSG_UPDATE: {
	                    Location location = (Location) msg.obj;
	                    updateLocationToListeners(location);
	                    break;
	                }
                default:
                	Log.e(TAG, "received:", msg.what);
                	break;
                }
            }
        };
    }

    @Override
    public void onLocationChanged(Location location) {
        // Hands the fix to the handler thread so listeners are notified there rather than on the
        // service callback's thread.
        if (null != mLocationHandler) {
            Message msgUpdate = Message.obtain(mLocationHandler, HMSG_UPDATE, location);
            mLocationHandler.sendMessage(msgUpdate);
        }
    }

    public void registerListener(boolean isMonoUpdate, LSLocationListener listener) {
        long lastKnownLocationTime = 0;
        long currentDateLong = System.currentTimeMillis();

        if (null != mLocationService) {
            lastKnownLocationTime = mLocationService.getLocationRetrievalTime();
        }

        // Add listener to the list
        LocationListenerWrapper locationListenerWrapper = new LocationListenerWrapper(isMonoUpdate,
                listener);
        synchronized (mSyncLock) {
            // The listener is recorded before the register message is posted, so a fix arriving
            // right after registration already finds it.
            mLocationListeners.add(locationListenerWrapper);
        }

        if (null != mLocationHandler) {
            // Each registration asks the service to register again; passing false switches the
            // service to continuous updates for good, see registerUpdates.
            Message msgRegister = Message.obtain(mLocationHandler, HMSG_REGISTER, isMonoUpdate);
            mLocationHandler.sendMessage(msgRegister);
        }
    }

    public boolean requestLocationEnable(ResultCallback<? super LocationSettingsResult> callback) {
        boolean retStatus = false;
        if (null != mLocationService) {
            // False when there is no service; otherwise the service's result, where true means the
            // settings check was sent.
            retStatus = mLocationService.requestLocationEnableDialog(callback);
        }

        return retStatus;
    }

    public void unregister() {
        if (null != mLocationHandler) {
            // Stops service updates but leaves listeners in the list, so a later registerListener
            // resumes delivery to them as well.
            mLocationHandler.sendEmptyMessage(HMSG_UNREGISTER);
        }
    }

    public void unregisterListener(LSLocationListener listener) {
        // Remove Listener from the list
        synchronized (mSyncLock) {
            Iterator<LocationListenerWrapper> iterator = mLocationListeners.iterator();
            while (iterator.hasNext()) {
                LocationListenerWrapper locWrapper = iterator.next();
                // Null-safe match by equals; only the first matching wrapper is removed, so a
                // listener added twice needs two calls. Service updates keep running.
                if (null != locWrapper.mLocationListener
                        ? locWrapper.mLocationListener.equals(listener) : null == listener) {
                    iterator.remove();
                    break;
                }
            }
        }
    }

    public boolean isGPSProviderEnabled(Context context) {
        LocationManager lm = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        // False when the location system service is unavailable.
        return null != lm ? lm.isProviderEnabled(LocationManager.GPS_PROVIDER) : false;
    }

    public boolean isNetworkProviderEnabled(Context context) {
        LocationManager lm = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        return null != lm ? lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER) : false;
    }
    
    public boolean isAnyProviderEnabled(Context context) {
        return isGPSProviderEnabled(context) || isNetworkProviderEnabled(context);
    }
}
