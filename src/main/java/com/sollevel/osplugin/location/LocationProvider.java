package com.sollevel.osplugin.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;

import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationSettingsResult;

/**
 * Base for location providers. It holds the latest fix and the request settings that subclasses
 * apply: interval, fastest interval, priority, displacement and update type.
 */
abstract class LocationProvider
{
    /**
     * NONE until setUpdateType is called. Subclasses stop after one fix for any type but ALWAYS.
     */
    protected enum UpdateType
    {
        NONE,
        MONO,
        ALWAYS
    }

    protected float accuracy = -1.0f;
    protected double altitude;
    protected float bearing;
    /**
     * Defaults are a 60,000 ms fastest interval, a 1,800,000 ms interval and 100 m displacement.
     * Setters fall back to them on zero or negative input.
     */
    private final int DEFAULT_MIN_INTERVAL_MILLIS = 1 * 60 * 1000;
    private final int DEFAULT_MAX_INTERVAL_MILLIS = 30 * 60 * 1000;
    private final int DEFAULT_SMALLEST_DISPLACEMENT = 100; // in meters
    protected long fastestInterval = DEFAULT_MIN_INTERVAL_MILLIS;
	protected String latitude;
	protected long locationRetrievalTime = 0;
	protected long interval = DEFAULT_MAX_INTERVAL_MILLIS;
	protected long locationTimeNanos;
    protected LocationManager locationManager;
	protected String longitude;
    protected String provider;
	protected int priority = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY;
	/**
	 * Starts at 0, which means no displacement filter; setSmallDisplacement never stores 0 or
	 * less.
	 */
	protected float smallestDisplacement = 0; // in meters
	protected float speed;
    protected UpdateType updateType = UpdateType.NONE;
    
    /**
     * Constructor
     * @param context application context
     */
    public LocationProvider(Context context)
    {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }
    
    abstract void checkLocationSettings(ResultCallback<? super LocationSettingsResult> result);
    
    /**
     * Trigger a connection to Google Play API.
     */
    protected void connect()
    {
        // Do nothing. This is for Legacy provider
    }
    
    /**
     * Get altitude from location object.
     * @param loc location object to get altitude
     */
    protected void getAltitude(Location loc)
    {
   		// A null location or missing altitude leaves the previous value in place; bearing and
   		// speed below behave the same.
   		if (loc != null)
    	{
	        if (loc.hasAltitude())
	        {
	        	altitude = loc.getAltitude();
	        }
    	}
    }
    
    /**
     * Get bearing from location object.
     * @param loc location object to get bearing
     */
    protected void getBearing(Location loc)
    {
   		if (loc != null)
    	{
	        if (loc.hasBearing())
	        {
	        	bearing = loc.getBearing();
	        }
    	}
    }
    
    /**
     * Get elapsed real time from location object.
     * @param loc location object to get elapsed real time
     */
    protected void getElapsedRealTimeNanos(Location loc)
    {
    	if (loc != null)
    	{
			// Above SDK 17 this holds elapsed-realtime nanoseconds. Otherwise it holds getTime,
			// wall-clock milliseconds since the epoch, so the unit depends on OS version.
			if (Build.VERSION.SDK_INT > 17)
			{
				locationTimeNanos = loc.getElapsedRealtimeNanos();
			}
			else
			{
				locationTimeNanos = loc.getTime();
			}
    	}
    }

    /**
     * Get the latest location.
     * @return Location object
     */
    public abstract Location getLastLocation();
    
	/**
	 * Get latitude from location object.
	 * @param location location object to get latitude
	 */
	protected void getLat(Location location)
	{
        if (location != null)
        {
            double latDouble = location.getLatitude();
            // Rounded to 5 decimals, e.g. 37.1234567 becomes "37.12346". A null location gives
            // "0"; longitude below works the same way.
            latitude = String.valueOf(Math.round(latDouble * 100000D) / 100000D);
        }
        else
        {
        	latitude = String.valueOf(0);
        }
	}

    /**
     * Get the timestamp when the latest location update was obtained.
     * @return long value
     */
    public long getLocationRetrievalTime()
    {
        return locationRetrievalTime;
    }
    
    /**
     * Get longitude from location object.
     * @param location location object to get longitude
     */
    protected void getLong(Location location)
	{
        if (location != null)
        {
            double longDouble = location.getLongitude();
            longitude = String.valueOf(Math.round(longDouble * 100000D) / 100000D);
        }
        else
        {
            longitude = String.valueOf(0);
        }
	}

    /**
     * Get provider from location object.
     * @param loc location object to get provider
     */
    protected void getProvider(Location loc)
    {
   		if (loc != null)
    	{
   			provider = loc.getProvider();
    	}
   		else
   		{
   			// A null location reports "unknown".
   			provider = "unknown";
   		}
    }
    
    /**
     * Get speed from location object.
     * @param loc location object to get speed
     */
    protected void getSpeed(Location loc)
    {
   		if (loc != null)
    	{
	        if (loc.hasSpeed())
	        {
	        	speed = loc.getSpeed();
	        }
    	}
    }
    
    /**
     * Return the flag of this Google Play connection status.
     * @return boolean Value indicating the connection status
     */
    protected boolean isConnected()
    {
        // Do nothing. This is for Legacy Provider
        return false;
    }
    
    /**
     * Start the location updates.
     * 
     * @param isMono
     *            Value indicating listen for only one Location Update or not
     */
    public abstract void registerUpdates(boolean isMono);

	/**
	 * Set accuracy from location object.
	 * @param location location object to get accuracy
	 */
	protected void setAccuracy(Location location)
	{
        if (location != null)
        {
            accuracy = location.getAccuracy();
        }
	}
	
    /**
     * This method is used to specify the setFastestInterval for Google Play API only <br/>
     * 
     * @param interval
     *            Update value to set for Google Play Location Services
     */
    public void setFastestInterval(long interval)
    {
        // Zero or negative restores the 60,000 ms default.
        if (0 >= interval)
            fastestInterval = DEFAULT_MIN_INTERVAL_MILLIS;
        else
            fastestInterval = interval;
    }
    
    /**
     * This method is used to specify the fix update interval
     * @param interval update interval in milliseconds
     */
    public void setInterval(long interval)
    {
		// Zero or negative restores the 1,800,000 ms default.
		if (0 >= interval)
			this.interval = DEFAULT_MAX_INTERVAL_MILLIS;
		else
			this.interval = interval;
    }
    
	/**
     * This method is used to specify the setPriority for Google Play API only <br/>
     * @param priority value
     */
    public void setPriority(int priority)
    {
        this.priority = priority;
    }
    
    /**
     * This method is used to specify the interval for getting location update in terms of displacement based on current
     * location<br/>
     * 
     * @param smallDisplacement specify the smallest displacement
     */
    public void setSmallDisplacement(float smallDisplacement)
    {
        // Zero or negative becomes 100 m, so a displacement that has been set is always positive.
        if (0 >= smallDisplacement)
            this.smallestDisplacement = DEFAULT_SMALLEST_DISPLACEMENT;
        else
            this.smallestDisplacement = smallDisplacement;
    }

	/**
     * Set whether only one location update or continuous updates are wanted.
     * @param isMono Value indicating listen for only one Location Update or not
     */
    public void setUpdateType(boolean isMono)
    {
        if (isMono)
        {
        	updateType = UpdateType.MONO;
        }
        else
        {
        	updateType = UpdateType.ALWAYS;
        }
    }

    /**
     * Stop the location updates and turn off the location radio(GPS and Network) on the phone.
     */
    public abstract void unregisterUpdates();
}
