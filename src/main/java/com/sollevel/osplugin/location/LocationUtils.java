package com.sollevel.osplugin.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.sollevel.osplugin.location.geohash.GeoHashUtil;
import com.sollevel.util.StringUtil2;

/**
 * Location helpers: provider state and distance checks against stored geohashes.
 */
public final class LocationUtils
{
    private LocationUtils()
    {
    }

    /**
     * True when the GPS or the network location provider is enabled.
     */
    public static boolean isAnyProviderEnabled(Context context)
    {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (lm == null)
        {
            return false;
        }
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * True when the location lies within the vicinity (metres) of the centre of the geohash cell.
     * A vicinity of 0 or less uses the default one. A missing location or geohash is never near.
     */
    public static boolean isWithinVicinity(Location location, String geoHash, double vicinity, double defaultVicinity)
    {
        if (location == null || StringUtil2.isNullOrEmpty(geoHash))
        {
            return false;
        }
        double[] centre = GeoHashUtil.decode(geoHash);
        float[] distance = new float[1];
        Location.distanceBetween(location.getLatitude(), location.getLongitude(), centre[0], centre[1], distance);
        double limit = (vicinity > 0) ? vicinity : defaultVicinity;
        return distance[0] <= limit;
    }
}
