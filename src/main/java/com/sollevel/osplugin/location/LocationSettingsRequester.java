package com.sollevel.osplugin.location;

import android.content.Context;
import android.location.Location;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.LocationRequest;
import com.sollevel.activation.LocationPriority;
import com.sollevel.util.OmLogger;

/**
 * Owns the app's one location provider: the Play Services fused provider where Play Services are
 * available, else the platform LocationManager provider. The request settings (intervals,
 * displacement, priority) are passed on to it, and register() asks it for updates.
 */
public class LocationSettingsRequester
{
    private static final String TAG = "OM.LocationSettingsRequester";
    private static LocationSettingsRequester instance;

    private final LocationProvider provider;

    private LocationSettingsRequester(Context context)
    {
        provider = isPlayServicesAvailable(context) ? new GooglePlayLocationProvider(context)
                : new LegacyLocationProvider(context);
        OmLogger.info(TAG, "location provider: ", provider.getClass().getSimpleName());
    }

    public static synchronized LocationSettingsRequester getInstance(Context context)
    {
        if (instance == null)
        {
            instance = new LocationSettingsRequester(context.getApplicationContext() != null
                    ? context.getApplicationContext() : context);
        }
        return instance;
    }

    private static boolean isPlayServicesAvailable(Context context)
    {
        try
        {
            return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context)
                    == ConnectionResult.SUCCESS;
        }
        catch (RuntimeException e)
        {
            OmLogger.info(TAG, "play services not available: ", e.getMessage());
            return false;
        }
    }

    /**
     * Asks the provider for one (mono) or continuous updates. Without force, a location the
     * provider got less than the fastest interval ago is still fresh, and no new request is made.
     */
    public void register(boolean monoUpdate, boolean forceUpdate)
    {
        long age = System.currentTimeMillis() - provider.getLocationRetrievalTime();
        if (!forceUpdate && provider.getLocationRetrievalTime() > 0 && age < provider.fastestInterval)
        {
            OmLogger.info(TAG, "location is fresh, age ms: ", age);
            return;
        }
        provider.connect();
        provider.registerUpdates(monoUpdate);
    }

    public Location getLastLocation()
    {
        return provider.getLastLocation();
    }

    public void setSmallestDisplacement(float displacement)
    {
        provider.setSmallDisplacement(displacement);
    }

    public void setFastestInterval(long interval)
    {
        provider.setFastestInterval(interval);
    }

    public void setInterval(long interval)
    {
        provider.setInterval(interval);
    }

    public void setPriority(LocationPriority priority)
    {
        switch (priority)
        {
            case PRIORITY_HIGH_ACCURACY:
                provider.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                break;
            case PRORITY_NO_POWER:
                provider.setPriority(LocationRequest.PRIORITY_NO_POWER);
                break;
            default:
                provider.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
                break;
        }
    }
}
