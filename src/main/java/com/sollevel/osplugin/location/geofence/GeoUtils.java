package com.sollevel.osplugin.location.geofence;

import android.graphics.PointF;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashSet;
import java.util.List;

/**
 * Geofence helpers: the weight a connection adds, the network_info column format (a JSON array
 * of {ssid, secure, weight, attempts}) and the bounding box around a point.
 */
final class GeoUtils {
    private static final double EARTH_RADIUS_METERS = 6371000.0;

    private GeoUtils() {
    }

    /**
     * A connection to a secured network counts twice: a network with a key is one the user keeps
     * coming back to.
     */
    static int calculateWeight(boolean secured) {
        return secured ? 2 : 1;
    }

    static String toNetworkInfo(List<WifiPoiItem> items) {
        JSONArray array = new JSONArray();
        try {
            for (WifiPoiItem item : items) {
                JSONObject object = new JSONObject();
                object.put("ssid", item.getSsid());
                object.put("secure", item.isSecure());
                object.put("weight", item.getWeight());
                object.put("attempts", item.getAttempts());
                array.put(object);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return array.toString();
    }

    /**
     * Text that is not a JSON array gives an empty set.
     */
    static HashSet<WifiPoiItem> fromNetworkInfo(String networkInfo) {
        HashSet<WifiPoiItem> items = new HashSet<>();
        if (networkInfo != null && networkInfo.length() > 0) {
            try {
                JSONArray array = new JSONArray(networkInfo);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject object = array.getJSONObject(i);
                    WifiPoiItem item = new WifiPoiItem();
                    item.setSsid(object.getString("ssid"));
                    item.setSecure(object.optBoolean("secure"));
                    item.incrementWeight(object.optInt("weight"));
                    item.setAttempts(object.optInt("attempts"));
                    items.add(item);
                }
            } catch (JSONException e) {
                items.clear();
            }
        }
        return items;
    }

    /**
     * The points at the given distance north, east, south and west of the centre, in that order,
     * each as PointF(x = latitude, y = longitude).
     */
    static PointF[] getBoundingPoints(double latitude, double longitude, double distanceMeters) {
        double dLat = Math.toDegrees(distanceMeters / EARTH_RADIUS_METERS);
        double dLng = Math.toDegrees(distanceMeters / (EARTH_RADIUS_METERS * Math.cos(Math.toRadians(latitude))));
        return new PointF[]{
                new PointF((float) (latitude + dLat), (float) longitude),
                new PointF((float) latitude, (float) (longitude + dLng)),
                new PointF((float) (latitude - dLat), (float) longitude),
                new PointF((float) latitude, (float) (longitude - dLng))
        };
    }
}
