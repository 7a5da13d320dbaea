/*
 * Wraps a Google Play Services client to deliver fused location fixes to an ILocationUpdater.
 * Calls that need the client (register, unregister, last location) first check the connection and,
 * when it is down, only start a connect. onConnected then registers updates if the update type is
 * not NONE, so a request made before connecting still takes effect. Each fix stamps the retrieval
 * time, is stored and is forwarded. A MONO update type removes updates after that first fix, while
 * ALWAYS keeps them. Errors from the client are logged and swallowed rather than thrown.
 */
package com.bramevel.location;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationServices;
import com.bramevel.util.Log;

class GooglePlayLocationService extends BaseLocationService implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {

    private static final String TAG = "GooglePlayLocationService";
    /**
     * Per instance, so each service keeps its own client.
     */
    private GoogleApiClient mLocationClient;
    
    GooglePlayLocationService(Context context, ILocationUpdater locationUpdater) {
        super(context, locationUpdater);
        // The client routes connection results back to this object, which is why onConnected and
        // onConnectionFailed are implemented here.
        mLocationClient = new GoogleApiClient.Builder(context).addConnectionCallbacks(this).addOnConnectionFailedListener(this)
                .addApi(LocationServices.API).build();
    }

    private LocationRequest getLocationRequest() {
        LocationRequest request = LocationRequest.create();
        // Falls back to the 100 metre default when the field holds zero or a negative value;
        // setSmallDisplacement already does the same, but the field is package-visible and can be
        // written directly.
        if (mSmallDisplacement > 0) {
            request.setSmallestDisplacement(mSmallDisplacement);
        } else {
            request.setSmallestDisplacement(DEFAULT_DISPLACEMENT_IN_METRES);
        }
        request.setInterval(mInterval);
        request.setFastestInterval(mFastestInterval);
        // The priority is always high accuracy here; the interval and fastest interval come from
        // the setters, defaulting to 30 minutes and 1 minute.
        request.setPriority(EnumLocationPriority.PRIORITY_HIGH_ACCURACY.priority());
        return request;
    }

    private void registerLocationUpdate() {
        try {
            if (true == isConnected()) {
                LocationRequest request = getLocationRequest();
                LocationServices.FusedLocationApi.requestLocationUpdates(mLocationClient,
                        request, this);
            } else {
                Log.e(TAG, "LocationClient is NOT connected, registration failed. Try to re-connect it!");
                // Connecting is asynchronous, so nothing is registered now; onConnected retries
                // the registration once the client connects.
                connect();
            }
        } catch (SecurityException e) {
            Log.e(TAG, e.getMessage());
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    @Override
    public void connect() {
        try {
            mLocationClient.connect();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    @Override
    public void disconnect() {
        try {
            mLocationClient.disconnect();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    @Override
    public Location getLastLocation() {
        Location retLocation = null;

        try {
            if (true == isConnected()) {
                retLocation = LocationServices.FusedLocationApi.getLastLocation(mLocationClient);
            } else {
                Log.e(TAG,
                        "LocationClient is NOT connected, getLastLocation failed. Try to re-connect it!");
                // Returns null in this case; the connect only helps a later call.
                connect();
            }
        } catch (SecurityException e) {
            Log.e(TAG, e.getMessage());
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
        return retLocation;
    }

    @Override
    public boolean isConnected() {
        boolean isConnected = false;
        try {
            isConnected = mLocationClient.isConnected();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
        return isConnected;
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        switch (mUpdateType) {
        case ALWAYS:
        case MONO:
            // Both update types register here so that a registerUpdates call made while
            // disconnected completes after connection; NONE means nothing has asked for updates
            // yet.
            registerLocationUpdate();
            break;
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        // NOOP
    }

    @Override
    public void onConnectionSuspended(int cause) {
        Log.e(TAG, "onConnectionSuspended() " + cause);
    }

    @Override
    public void onLocationChanged(Location location) {
        mLastLocationRetrievalMs = System.currentTimeMillis();
        mLocation = location;

        mLocationUpdater.onLocationChanged(mLocation);

        // MONO (and NONE) stop updates after the first fix, so registerUpdates(true) yields a
        // single delivery before updates are removed.
        if (EnumUpdateType.ALWAYS != mUpdateType) {
            unregisterUpdates();
        }
    }

    @Override
    public void registerUpdates(boolean requestSingularUpdate) {

        // Once ALWAYS is set it sticks: a later registerUpdates(true) does not downgrade to MONO,
        // while true on a NONE or MONO service gives MONO and false gives ALWAYS.
        if (EnumUpdateType.ALWAYS != this.mUpdateType) {
            setUpdateType(requestSingularUpdate);
        }
        registerLocationUpdate();
    }

    @Override
    public void unregisterUpdates() {
        try {
            if (true == isConnected()) {
                LocationServices.FusedLocationApi.removeLocationUpdates(mLocationClient, this);
            } else {
                Log.e(TAG,
                        "LocationClient is NOT connected, removeUpdates failed. Try to re-connect it!");
                connect();
            }
        } catch (SecurityException e) {
            Log.e(TAG, e.getMessage());
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    @Override
    boolean requestLocationEnableDialog(ResultCallback<? super LocationSettingsResult> callback) {
        boolean retStatus = true;
        try {
            // Unlike the other calls it does not try to reconnect; false means the settings check
            // was not sent, and true means the outcome will arrive in the callback.
            if (mLocationClient.isConnected()) {
                LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                        .addLocationRequest(getLocationRequest());
                builder.setAlwaysShow(true);
                LocationServices.SettingsApi.checkLocationSettings(mLocationClient,
                        builder.build()).setResultCallback(callback);
            } else {
                retStatus = false;
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            retStatus = false;
        }
        return retStatus;
    }
}
