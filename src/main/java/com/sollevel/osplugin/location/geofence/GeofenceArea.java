package com.sollevel.osplugin.location.geofence;

import java.util.HashSet;

/**
 * A stored geofence: its id (creation time in ms), its centre and the Wi-Fi networks learned in
 * it.
 */
public class GeofenceArea {
    private final String id;
    private final double latitude;
    private final double longitude;
    private final HashSet<WifiPoiItem> wifiPoiItems = new HashSet<>();

    public GeofenceArea(String id, double latitude, double longitude) {
        this.id = id;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public String getId() {
        return id;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public HashSet<WifiPoiItem> getWiFiPoiItems() {
        return wifiPoiItems;
    }

    public void addWifiPoiItem(WifiPoiItem item) {
        wifiPoiItems.add(item);
    }
}
