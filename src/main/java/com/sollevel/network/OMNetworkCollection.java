/*
 * Keeps a lock-guarded list of OMNetwork groups and answers lookups by ssid, or by ssid plus
 * bssid, over the WifiNetwork entries in each group. The package fills it with addAll, and
 * attachWifiNetworks then files more entries under the group with the same ssid; setOnly and clear
 * shrink it. Lookups call compareTo on the ssid, so a null ssid throws NullPointerException.
 */
package com.sollevel.network;

import com.sollevel.conn.wlan.WifiNetwork;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

/**
 * <p>The om network collection class represents a collection of om networks that consists of 
 * wi-fi networks.</p>
 */
public class OMNetworkCollection {
    /**
     * Guards omNetworks; methods that call each other re-enter it because Java monitors are
     * reentrant.
     */
    private final Object lock = new Object();
    private ArrayList<OMNetwork> omNetworks = new ArrayList<OMNetwork>();

    /**
     * Package protected constructor.
     */
    OMNetworkCollection() {
        
    }
    
    public OMNetwork getOMNetwork(String ssid) {
        synchronized(lock) {
            for (OMNetwork omNetwork : omNetworks) {
                // Returns the first group with an exactly equal ssid; later groups with the same
                // ssid are never reached.
                if(ssid.compareTo(omNetwork.ssid) == 0) {
                    return omNetwork;
                }
            }
            return null;
        }
    }
    
    public WifiNetwork getWiFiNetwork(String ssid, String bssid) {
        synchronized(lock) {
            List<WifiNetwork> networks = getWifiNetworks(ssid);
            if (networks != null) {
                for (WifiNetwork network : networks) {
                    // Entries with a null bssid are skipped; the result is null both when the ssid
                    // is unknown and when no bssid matches.
                    if (network.getBSSID() != null && network.getBSSID().equals(bssid)) return network;
                }
            }
            return null;
        }
    }
    
    public List<String> getAssociatedBSSIDs(String ssid)
    {
        // Returns an empty list, never null, when the ssid has no group.
        List<String> bssids = new ArrayList<String>();
        List<WifiNetwork> networks = getWifiNetworks(ssid);
        if (networks != null) {
            for (ListIterator<WifiNetwork> li = networks.listIterator(); li.hasNext(); ) {
                WifiNetwork network = li.next();
                bssids.add(network.bssid);
            }
          }
        return bssids;
    }

    public double getFrequencyValue(String ssid, String bssid) {
        List<WifiNetwork> networks = getWifiNetworks(ssid);
        if (networks != null) {
            for (WifiNetwork network : networks) {
                if (network.getBSSID() != null && network.getBSSID().equals(bssid)) return network.getFrequency(); 
            }
          }
        // -1.0 signals that no entry matched the ssid and bssid pair.
        return -1.0;
    }



    
    
    public List<WifiNetwork> getWifiNetworks(String ssid) {
        synchronized(lock) {
            OMNetwork omNetwork = getOMNetwork(ssid);
            if (omNetwork != null) return omNetwork.getWifiNetworks();
            return null;
        }
    }

    void addAll(ArrayList<OMNetwork> networks) {
        synchronized(lock) {
            this.omNetworks.addAll(networks);
        }
    }
    
    void clear() {
        synchronized(lock) {
            omNetworks.clear();
        }
    }
    
    /**
     * Clears all networks and retains just the om network with the same ssid
     * as the given network.
     */
    void setOnly(WifiNetwork activeNetwork) {
        // The group is looked up before the list is cleared; if activeNetwork is null or its ssid
        // is unknown, the collection ends up empty.
        OMNetwork omNetwork = null;
        if(activeNetwork != null) {
            omNetwork = getOMNetwork(activeNetwork.getSSID());
        }
        synchronized(lock) {
            omNetworks.clear();
            if(omNetwork != null) {
                omNetworks.add(omNetwork);
            }
        }
    }
    void attachWifiNetworks(List<WifiNetwork> networks) {
        synchronized(lock) {
            // Each network joins only the first group with the same ssid; networks with no
            // matching group are dropped.
            for (WifiNetwork network : networks) {
                for(OMNetwork omNetwork : omNetworks) {
                    if(omNetwork.ssid.compareTo(network.ssid) == 0) {
                        omNetwork.addWifiNetwork(network);
                        break;
                    }
                }
            }
        }
    }
    public ArrayList<OMNetwork> getAllOMNetworks() {
        synchronized(lock) {
            // returns a copy of the om networks.
            ArrayList<OMNetwork> items = new ArrayList<OMNetwork>();
            items.addAll(omNetworks);
            return items;
        }
    }
    
    public void setThemisRankingStatus(String ssid, int themisStatus) {
        List<WifiNetwork> networks = getWifiNetworks(ssid);
        if (networks != null) {
            // getWifiNetworks returns a fresh list holding the same WifiNetwork objects, so the
            // status is set on the grouped entries themselves.
            for (ListIterator<WifiNetwork> li = networks.listIterator(); li.hasNext(); ) {
                WifiNetwork network = li.next();
                network.setThemisRankingStatus(themisStatus);
            }
        }
    }
}
