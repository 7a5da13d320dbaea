package com.sollevel.osplugin.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.location.Location;

import com.sollevel.osplugin.location.geohash.GeoHashUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Login history is matched to the client's location through stored geohashes: a position is near
 * a stored geohash when it lies within the policy's vicinity of the cell centre (the default
 * vicinity when the policy sets none); a missing hash is never near.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LocationUtilsTest {

    private static Location at(double lat, double lng) {
        Location location = new Location("test");
        location.setLatitude(lat);
        location.setLongitude(lng);
        return location;
    }

    @Test
    public void geohashOfAKnownPositionAndItsCentre() {
        assertEquals("u4pruy", GeoHashUtil.getGeoHashString(57.64911, 10.40744, 6));
        double[] centre = GeoHashUtil.decode("u4pruy");
        assertEquals(57.649, centre[0], 0.01);
        assertEquals(10.407, centre[1], 0.01);
    }

    @Test
    public void vicinityUsesThePolicyDistanceOrTheDefault() {
        String hash = GeoHashUtil.getGeoHashString(51.5007, -0.1246, 6);
        Location nearby = at(51.5010, -0.1240);
        Location tenKmAway = at(51.5900, -0.1246);

        assertTrue(LocationUtils.isWithinVicinity(nearby, hash, 1000, 74000));
        assertFalse(LocationUtils.isWithinVicinity(tenKmAway, hash, 1000, 74000));
        assertTrue(LocationUtils.isWithinVicinity(tenKmAway, hash, 0, 74000));
        assertFalse(LocationUtils.isWithinVicinity(nearby, "", 1000, 74000));
        assertFalse(LocationUtils.isWithinVicinity(null, hash, 1000, 74000));
    }
}
