package com.sollevel.network;

import com.sollevel.conn.wlan.WifiNetwork;

import java.util.ArrayList;

/**
 * A synchronized list of available networks.
 *
 */
public final class NetworkList {

    // Allows exclusive access.
    private final Object lock = new Object();

    private ArrayList<WifiNetwork> networks = new ArrayList<WifiNetwork>();


    /**
     * Package protected constructor.
     */
    NetworkList() {
    }

    /**
     * Clears all networks.
     */
    void clear() {
        synchronized(lock) {
            networks.clear();
        }
    }

    /**
     * Adds a network.
     */
    void add(WifiNetwork network) {
        synchronized(lock) {
            this.networks.add(network);
        }
    }

    /**
     * Clears all networks and retains just the network matching the ssid
     * and security of the given network.
     */
    public void clearExcept(WifiNetwork activeNetwork) {
        WifiNetwork connectedNetwork = null;
        if(activeNetwork != null)
            connectedNetwork = getNetwork(activeNetwork.getSSID(), activeNetwork.security);
        synchronized(lock) {
            networks.clear();
            if(connectedNetwork != null)
                networks.add(connectedNetwork);
        }
    }

    /**
     * Gets network based on matching ssid and security.
     */
    public WifiNetwork getNetwork(String ssid, String security) {
        synchronized(lock) {
            for(WifiNetwork network : networks) {
                String net_ssid = network.ssid;
                String net_security = network.security;
                if(ssid.compareTo(net_ssid) == 0 &&
                        security.compareTo(net_security) == 0) {
                    return network;
                }
            }
            return null;
        }
    }
}
