/*
 * Groups the WifiNetwork entries that share one ssid, keyed by bssid, so adding an entry with an
 * existing bssid replaces the earlier one.
 */
package com.sollevel.network;

import com.sollevel.conn.wlan.WifiNetwork;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OMNetwork {
    private HashMap<String, WifiNetwork> wifiNetworks = new HashMap<String, WifiNetwork>();
    public String ssid;
    
    public OMNetwork(WifiNetwork network) {
        ssid = network.ssid;
        
        addWifiNetwork(network);
    }
    
    public void addWifiNetwork(WifiNetwork network) {
        wifiNetworks.put(network.bssid, network);
    }
    
    public List<WifiNetwork> getWifiNetworks() {
        List<WifiNetwork> networks = new ArrayList<WifiNetwork>();
        // Builds a fresh list on each call, in HashMap order rather than insertion order.
        for (Map.Entry<String, WifiNetwork> entry : wifiNetworks.entrySet()) {
            networks.add(entry.getValue());
        }
        return networks;
    }
}
