package com.sollevel.osplugin.location;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.LocationSettingsResult;
import com.sollevel.accumulator.AccumulatorManager;
import com.sollevel.accumulator.GroupAccumulator;
import com.sollevel.accumulator.LeafAccumulator;
import com.sollevel.bus.EventCenter;
import com.sollevel.events.OMLocationEvent;
import com.sollevel.util.AppUtil;
import com.sollevel.util.OmLogger;

/**
 * Location provider on the platform LocationManager without Play services. checkLocationSettings
 * does nothing, connect() is the base no-op, and isConnected() always returns false.
 */
class LegacyLocationProvider extends LocationProvider implements LocationListener
{

	/**
	 * Constructor for class OS LocationManager.
	 * @param context Context in which the service is running.
	 */
	public LegacyLocationProvider(Context context)
	{
		super(context);
	}
	
    /*
     * This method creates a location accumulator to hold latitude, longitude and location source from the location
     * object.
     */
    private void saveLocationAccumulator()
    {
        // Replaces the previous locationInfo group, so only the latest fix is kept.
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
		// Not supported by the legacy provider.
	}
	
	/**
	 * Get best provider for retrieving location.
	 * @return String representing the provider name.
	 */
	public String getBestProvider()
	{
		// No power or accuracy requirement, and only enabled providers count (the true argument).
		// The result may be null when none is enabled.
		Criteria criteria = new Criteria();
        criteria.setPowerRequirement(Criteria.NO_REQUIREMENT);
        criteria.setAccuracy(Criteria.NO_REQUIREMENT);
        String bestProvider = locationManager.getBestProvider(criteria, true);
        OmLogger.info("OM.LegacyLocationService",
        		"getBestProvider() = " + bestProvider);
        return bestProvider;
	}
	
    /**
     * Return the last location retrieved.
     * @return the last location.
     */
    @Override
    public Location getLastLocation()
    {
    	Location lastLocation = null;
    	String bestProvider = getBestProvider();

    	// A null best provider gives null. Errors such as a missing location permission are logged
    	// and also give null.
    	if (bestProvider != null)
    	{
    		try
    		{    		
    			lastLocation = locationManager.getLastKnownLocation(bestProvider);
    		}
    		catch (Exception e)
    		{
    			OmLogger.info("OM.LegacyLocationService",
    					"getLastLocation " + e.getMessage());
    		}
    	}    	
    	return lastLocation;
    }
    
	/**
	 * Method which is called when location changes.
	 * @param location Location object which provides the new location.
	 */
	@Override
	public void onLocationChanged(Location location)
	{
        // Wall-clock retrieval time, separate from locationTimeNanos taken from the fix.
        locationRetrievalTime = System.currentTimeMillis();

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
        
        OmLogger.infoFiltered(1, "OM.LegacyLocationService", "onLocationChanged, Latitude:", AppUtil.addEncDelimiter(latitude),
                ", Longitude: ", AppUtil.addEncDelimiter(longitude), ", mProvider: ", provider);

        // Any type but ALWAYS removes both the network and GPS listeners after the first fix from
        // either.
        if (updateType != UpdateType.ALWAYS)
        {
            unregisterUpdates();
        }
	}

	/**
	 * Method which is called when provider is disabled by user.
	 * @param provider Name of the location provider disabled.
	 */
	@Override
	public void onProviderDisabled(String provider) { }

	/**
	 * Method which is called when provider is enabled by user.
	 * @param provider Name of the location provider enabled.
	 */
	@Override
	public void onProviderEnabled(String provider) { }

	/**
	 * Method which is called when the provider status changes.
	 * @param provider Name of the location provider.
	 * @param status new status of the provider
	 * @param extras optional status details
	 */
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) { }

	/**
     * Start the location updates from the network and GPS providers.
     * @param isMono Value indicating listen for only one Location Update or not
     */
    @Override
    public void registerUpdates(boolean isMono)
    {
        // Once ALWAYS, a later mono request cannot downgrade it.
        if (updateType != UpdateType.ALWAYS)
        {
            setUpdateType(isMono);
        }
        try
        {
            OmLogger.info("OM.LegacyLocationService", "registerUpdates.");
            // Both providers use this listener with the same interval and displacement. Each has
            // its own try, so if the network request throws, GPS is still requested.
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, interval,
            		smallestDisplacement, this);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        try
        {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, interval,
            		smallestDisplacement, this);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * Stop the location updates and turn off the location radio(GPS and Network) on the phone.
     */
    @Override
    public void unregisterUpdates()
    {
        try
        {
            // Removes this listener from every provider in one call.
            locationManager.removeUpdates(this);
            OmLogger.info("OM.LegacyLocationService", "removeUpdates.");
        }
        catch (Exception e)
        {
            OmLogger.error("OM.LegacyLocationService", e.getMessage());
        }
    }
}
