package com.sollevel.events;

import com.sollevel.conn.wlan.WifiNetwork;
import com.sollevel.osplugin.location.geofence.WifiPoiItem;

/**
 * A Wi-Fi network connected (update) or a point of interest is to be dropped from the geofences.
 */
public class OMPoiUpdateEvent extends OMEvent {

    private WifiNetwork wiFiNetwork;
    private WifiPoiItem wifiPoiItem;
    private boolean update;

    public OMPoiUpdateEvent(WifiNetwork network) {
        this.wiFiNetwork = network;
        this.wifiPoiItem = null;
        this.update = true;
    }

    public OMPoiUpdateEvent(WifiPoiItem poi) {
        this.wiFiNetwork = null;
        this.wifiPoiItem = poi;
        this.update = false;
    }

    public WifiNetwork getWiFiNetwork() {
        return wiFiNetwork;
    }

    public WifiPoiItem getWifiPoiItem() {
        return wifiPoiItem;
    }

    public boolean isUpdate() {
        return update;
    }
}
