/*
 * Supplies location fixes from the fused location provider of Google Play services and publishes
 * each fix as an OMLocationEvent. Requests made while the client is disconnected call connect, and
 * onConnected then issues the request, so registering works whether or not a connection exists
 * yet. The updatesStopped flag, written by requestUpdates, connect and unregisterUpdates and read
 * by onConnected, decides whether a completed connection requests updates. In single-update mode
 * the first fix removes the updates again.
 */
package com.sollevel.osplugin.location;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.sollevel.accumulator.AccumulatorManager;
import com.sollevel.accumulator.GroupAccumulator;
import com.sollevel.accumulator.LeafAccumulator;
import com.sollevel.bus.EventCenter;
import com.sollevel.events.OMLocationConnFailedEvent;
import com.sollevel.events.OMLocationEvent;
import com.sollevel.osplugin.location.geofence.GeofenceHelper;
import com.sollevel.util.AppUtil;
import com.sollevel.util.OmLogger;

class GooglePlayLocationProvider extends LocationProvider
                implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener
{
	/**
	 * Static, so each new provider replaces the client used by every instance; every call on it in
	 * this class sits inside a try that logs failures.
	 */
	private static GoogleApiClient apiClient;
    private String TAG = "OM.GooglePlayLocationService";
	private GeofenceHelper geofencing;
	// Set by unregisterUpdates so a later reconnect does not request updates again.
	private boolean updatesStopped;
    
    /**
     * Constructor for class GooglePlayLocationProvider.
     * 
     * @param c
     *            Context in which the Google LocationClient is activated
     */
    GooglePlayLocationProvider(Context c)
    {
        super(c);
        apiClient = new GoogleApiClient.Builder(c)
	        .addConnectionCallbacks(this)
	        .addOnConnectionFailedListener(this)
	        .addApi(LocationServices.API)
	        .build();
		geofencing = new GeofenceHelper(c);
    }

    /**
     * Request location updates<br/>
     * 
     */
    private void requestUpdates()
    {
        // Clearing the flag here lets a later onConnected request updates again after an earlier
        // unregisterUpdates.
        updatesStopped = false;
        try
        {
            if (isConnected())
            {
                OmLogger.info(TAG, "registerUpdates.");
                LocationRequest lr = buildLocationRequest();
                LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, lr, this);
            }
            else
            {
                OmLogger.error(TAG,
                        "LocationClient is NOT connected, registration failed. Try to re-connect it!");
                // connect starts an asynchronous connection and onConnected calls back into this
                // method, so the request is deferred rather than lost, provided updatesStopped is
                // not set in between.
                connect();
            }
        }
        catch (SecurityException se)
        {
            OmLogger.error(TAG, se.getMessage());
        }
        catch (Exception e)
        {
        	OmLogger.error(TAG, e.getMessage());
        }
    }

    /**
     * This method builds a LocationRequest with location interval and priority provided
     */
    private LocationRequest buildLocationRequest()
    {
        LocationRequest locationRequest = LocationRequest.create();

        // smallestDisplacement starts at 0 and is applied only when positive; setSmallDisplacement
        // turns 0 or less into 100 m, so after any call to it a displacement is always applied.
        if (smallestDisplacement > 0)
        {
        	locationRequest.setSmallestDisplacement(smallestDisplacement);
        }
        // With the inherited defaults the request asks for updates every 30 minutes, no faster
        // than every minute, at balanced power accuracy.
        locationRequest.setInterval(interval);
        locationRequest.setFastestInterval(fastestInterval);
        locationRequest.setPriority(priority);

        return locationRequest;
    }

    /*
     * This method creates a location accumulator to hold latitude, longitude and location source from the location
     * object.
     */
    private void saveLocationAccumulator()
    {
        // The group named locationInfo is replaced on each fix, so it holds only the latest
        // latitude, longitude and source strings.
        GroupAccumulator ga = new GroupAccumulator("locationInfo");
        ga.addLeafAccumulator(new LeafAccumulator("latitude", this.latitude));
        ga.addLeafAccumulator(new LeafAccumulator("longitude", this.longitude));
        ga.addLeafAccumulator(new LeafAccumulator("locationSource", this.provider));
        // now add this to the AccumulatorManager
        AccumulatorManager.getInstance().replaceAccumulator("locationInfo", ga);
    }

	@Override
	void checkLocationSettings(ResultCallback<? super LocationSettingsResult> result)
	{
		try
		{
			// If the client is not connected nothing is requested and the callback is never
			// invoked; failures are only logged.
			if (apiClient.isConnected())
			{
				LocationRequest lr = buildLocationRequest();
				// The check uses the same request that requestUpdates builds, so it reflects the
				// current interval, fastest interval, priority and displacement.
				LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(lr);

				builder.setAlwaysShow(true);
				LocationServices.SettingsApi.checkLocationSettings(apiClient, builder.build()).setResultCallback(result);
			}
		}catch (Exception e)
		{
			OmLogger.error(TAG, e.getMessage());
		}
	}
	

    /**
     * Trigger a connection to Google Play API.
     */
    @Override
    public void connect()
    {
        // Clearing the flag means the completed connection will request updates unless
        // unregisterUpdates sets it again afterwards.
        updatesStopped = false;
        try
        {
            apiClient.connect();
            OmLogger.info(TAG, "connect");
        }
        catch (Exception e)
        {
        	OmLogger.error(TAG, e.getMessage());
        }
    }

    /*
     * Get the latest location.
     * @return Location object
     */
    @Override
    public Location getLastLocation()
    {
        try
        {
            // Returns null when disconnected or on failure; the disconnected path also calls
            // connect, which in turn makes onConnected request updates.
            if (isConnected())
                return LocationServices.FusedLocationApi.getLastLocation(apiClient);
            else
            {
                OmLogger.error(TAG,
                        "LocationClient is NOT connected, getLastLocation failed. Try to re-connect it!");
                connect();
            }
        }
        catch (SecurityException se)
        {
        	OmLogger.error(TAG, se.getMessage());
        }
        catch (Exception e)
        {
        	OmLogger.error(TAG, e.getMessage());
        }

        return null;
    }

    /**
     * Return the flag of this Google Play connection status.
     * 
     * @return boolean Value indicating the connection status
     */
    @Override
    public boolean isConnected()
    {
        boolean connected = false;
        
        try
        {
        	// Exceptions from the client are logged and reported as not connected.
        	connected = apiClient.isConnected();
        }
        catch(Exception e)
        {
        	OmLogger.error(TAG, e.getMessage());
        }
        	
        return connected;
    }

	@Override
	public void onConnected(Bundle connectionHint)
	{
		OmLogger.debug(TAG, "onConnected()");
		if (updatesStopped)
		{
			return;
		}
        
        // When no update type has been chosen yet, NONE falls to the default branch: the type
        // becomes MONO, so the first fix will remove the updates again.
        switch (updateType)
        {
            case ALWAYS:
            case MONO:
                requestUpdates();
                break;
            default:
                updateType = UpdateType.MONO; // one time update
                requestUpdates();
                break;
        }
	}
	
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult)
    {
        // Connection failures reach listeners as an OMLocationConnFailedEvent carrying the
        // ConnectionResult; suspension below is only logged.
        EventCenter.getInstance().broadcast(new OMLocationConnFailedEvent(connectionResult));
    }
    
	@Override
	public void onConnectionSuspended(int cause)
	{
        OmLogger.error(TAG, "onConnectionSuspended() " + cause);
	}

	@Override
	public void onLocationChanged(Location location)
	{
        // Wall-clock time of receipt, separate from the fix's own elapsed-realtime value that is
        // read a few lines later.
        locationRetrievalTime = System.currentTimeMillis();

        // The base class helpers fill the shared fields; latitude and longitude are rounded to
        // five decimals and kept as strings, so 12.3456789 becomes 12.34568.
        getLat(location);
        getLong(location);
        getProvider(location);
		setAccuracy(location);
		getElapsedRealTimeNanos(location);
		getAltitude(location);
		getBearing(location);
		getSpeed(location);
        saveLocationAccumulator();

        // send location update event to whom it may concern
        EventCenter.getInstance().broadcast(
                new OMLocationEvent(latitude, longitude, provider, locationRetrievalTime, accuracy, locationTimeNanos,
                altitude, bearing, speed));
        
        OmLogger.infoFiltered(1, TAG, "onLocationChanged, Latitude:", AppUtil.addEncDelimiter(latitude),
                ", Longitude: ", AppUtil.addEncDelimiter(longitude), ", mProvider: ", provider);

        // In MONO or NONE mode the first fix ends the updates, making the request single-shot.
        if (updateType != UpdateType.ALWAYS)
        {
            unregisterUpdates();
        }
	}

    @Override
    public void registerUpdates(boolean isMono)
    {
        // Once ALWAYS is set it sticks: a later call with isMono true does not switch back to
        // MONO.
        if (updateType != UpdateType.ALWAYS)
        {
            setUpdateType(isMono);
        }
        requestUpdates();
        // Geofencing is initialised after each request attempt, whether or not the request went
        // through.
        geofencing.initGeofencing();
    }
    
	/**
     * Stop the location updates and turn off the location radio(GPS and Network) on the phone.
     */
    @Override
    public void unregisterUpdates()
    {
        try
        {
            // When disconnected no removal happens; updatesStopped keeps onConnected from requesting
            // updates again.
            if (isConnected())
            {
                OmLogger.info(TAG, "removeUpdates.");
                LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this);
            }
            else
            {
                OmLogger.error(TAG,
                        "LocationClient is NOT connected, removeUpdates failed. Try to re-connect it!");
                connect();
            }
            // Set after connect because connect clears the flag; this order keeps the pending
            // connection from requesting updates again. If an exception is thrown before this
            // line, the flag is left unchanged.
            updatesStopped = true;
        }
        catch (SecurityException se)
        {
        	OmLogger.error(TAG, se.getMessage());
        }
        catch (Exception e)
        {
        	OmLogger.error(TAG, e.getMessage());
        }
    }
}
