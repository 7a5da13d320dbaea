package com.sollevel.network;

import android.os.Build;

import com.sollevel.activation.ConnectionSource;
import com.sollevel.activation.ConnectionStatus;
import com.sollevel.conn.mds.MdsNetworkInfo;
import com.sollevel.conn.wlan.WifiNetwork;
import com.sollevel.util.OmLogger;
import com.sollevel.util.StringUtil2;

import java.util.ArrayList;

/**
 * A collection of networks, MDS network and active network.
 */
public final class NetworkCollection  {

    private static final String TAG = "OM.NetworkCollection";

    // Allows exclusive access.
    private final static Object lock = new Object();

    private ArrayList<WifiNetwork> networks = new ArrayList<WifiNetwork>();

    private ActiveNetworkInfo activeNetwork;

    // there can be only upto a single MDS network.
    private MdsNetworkInfo mdsNetwork;


    /**
     * Default constructor.
     */
    NetworkCollection() {
    }


    /**
     * Creates a textual representation for a WifiNetwork.
     *
     * @param network
     *          the network to describe.
     *
     * @return
     *          the short description.
     */
    private String describe(WifiNetwork network) {
        StringBuilder description = new StringBuilder();
        boolean supportsAuthentication = network.supportsAuthentication();

        description.append(String.format("%s<%s", network.ssid, network.bssid));

        description.append(supportsAuthentication ?
                String.format("-i(acc=%s, ocn=%d)>", network.getAccessType(),
                network.getThemisDerivedConfidence()) : "-o>");

        // append connection status, if active
        if(network.getConnectionStatus() != ConnectionStatus.DISCONNECTED)
            description.append(String.format("(%s)", network.getConnectionStatus()));

        return description.toString();
    }

    /**
     * Clears all networks.
     */
    void clearNetworks() {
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
     * Adds all networks.
     */
    void addAll(ArrayList<WifiNetwork> source) {
        synchronized(lock) {
            this.networks.addAll(source);
        }
    }

    /**
     * Clears active network.
     */
    void clearActiveNetwork() {
        activeNetwork = null;

        OmLogger.debug(TAG, "removed ActiveNetworkInfo");
    }

    /**
     * Clears MDS network.
     */
    void clearMdsNetwork() {
        if(mdsNetwork != null) {
            mdsNetwork = null;
        }
    }

    /**
     * Sets a new Active network.
     */
    void setActiveNetwork(ConnectionSource mode, WifiNetwork network, ConnectionStatus connectionStatus,
                          int statusCode, Object extras) {
        if(network == null)
            return;

        // below Android 9 an empty ssid is not accepted as active network
        if(Build.VERSION.SDK_INT < 28 && StringUtil2.isNullOrEmpty(network.ssid)) {
            OmLogger.error(TAG, "SSID null/empty not setting Active network");
            return;
        }

        WifiNetwork oldNetwork = null;
        if(activeNetwork == null) {
            this.activeNetwork = new ActiveNetworkInfo();
            // merge with the existing network of the same ssid
            oldNetwork = network.ssid == null ? null : getNetwork(network.ssid);
        } else if(network.ssid != null && !network.ssid.equals(activeNetwork.getNetwork().ssid))
            // another network became active: merge with the existing network of its ssid
            oldNetwork = getNetwork(network.ssid);
        else
            oldNetwork = activeNetwork.getNetwork();

        this.activeNetwork.update(mode, oldNetwork, network, connectionStatus, statusCode, extras);

        OmLogger.debug(TAG, "set Active network success");
    }

    /**
     * Sets the MDS network.
     */
    void setMdsNetwork(MdsNetworkInfo mdsNetwork) {
        this.mdsNetwork = mdsNetwork;
    }

    /**
     * Gets ActiveNetworkInfo, null if no active network is set.
     */
    public ActiveNetworkInfo getActiveNetworkInfo() {
        return activeNetwork;
    }

    /**
     * Sets rank for active network.
     */
    void setRank(int rank) {
        if(activeNetwork != null)
            activeNetwork.getNetwork().signalLevel = rank;
    }

    /**
     * Gets all available networks.
     */
    public ArrayList<WifiNetwork> getAllNetworks() {
        synchronized(lock) {
            // returns a copy of wifinetwork.
            ArrayList<WifiNetwork> items = new ArrayList<WifiNetwork>();
            items.addAll(networks);
            return items;
        }
    }

    /**
     * Gets cold networks, all networks that are not active.
     */
    public ArrayList<WifiNetwork> getColdNetworks() {
        // returns a copy of wifinetwork.
        synchronized(lock) {
            ArrayList<WifiNetwork> items  = new ArrayList<WifiNetwork>();
            items.addAll(networks);
            if(activeNetwork != null) {
                int index = networks.indexOf(activeNetwork.getNetwork());
                if(index != -1)
                    items.remove(index);
            }
            return items;
        }
    }

    /**
     * Gets the MDS network.
     */
    public MdsNetworkInfo getMdsNetwork() {
        return mdsNetwork;
    }

    /**
     * Merges the incoming network into the matching network of the collection,
     * or into the active network when the ssid matches.
     */
    public void updateNetwork(WifiNetwork network){
        synchronized(lock) {
            String ssid = network.getSSID();
            WifiNetwork collNetwork = getNetwork(ssid);
            if (collNetwork != null) {
                collNetwork.copy(network);
            } else if (activeNetwork != null) {
                WifiNetwork activeNET = activeNetwork.getNetwork();
                if (activeNET != null) {
                    if (ssid.compareTo(activeNET.ssid) == 0) {
                        activeNET.copy(network);
                    }
                }
            }
        }
    }

    /**
     * Gets network based on matching ssid.
     */
    public WifiNetwork getNetwork(String ssid) {
        synchronized(lock) {
            for(WifiNetwork network : networks) {
                if(ssid.compareTo(network.ssid) == 0) {
                    return network;
                }
            }
            return null;
        }
    }

    /**
     * Gets a non-exclusive network based on matching ssid and security.
     */
    public WifiNetwork getNetwork(String ssid, String security) {
        synchronized(lock) {
            for(WifiNetwork network : networks) {
                String net_ssid = network.ssid;
                String net_security = network.security;
                if(ssid.compareTo(net_ssid) == 0 &&
                        security.compareTo(net_security) == 0 && !network.isExclusive()) {
                    return network;
                }
            }
            return null;
        }
    }

    /**
     * Gets network based on matching ssid, ignoring case.
     */
    public WifiNetwork getNetworkCaseInsensitive(String ssid) {
        synchronized(lock) {
            for(WifiNetwork network : networks) {
                if(ssid.equalsIgnoreCase(network.ssid)) {
                    return network;
                }
            }
            return null;
        }
    }

    /**
     * Gets the network based on BSSID.
     */
    public WifiNetwork findNetwork(String bssid) {
        synchronized(lock) {
            for(WifiNetwork network : networks) {
                if(bssid.compareToIgnoreCase(network.strippedBssid) == 0) {
                    return network;
                }
            }
            return null;
        }
    }

    /**
     * Returns a copy of the current collection, clearing the access points of the networks.
     */
    NetworkCollection copy() {

        synchronized(lock) {
            NetworkCollection copy = new NetworkCollection();

            for(WifiNetwork network : this.networks) {
                network.clearAccessPoints();
                copy.networks.add(network);
            }

            copy.activeNetwork = this.activeNetwork;
            copy.mdsNetwork = this.mdsNetwork;
            return copy;
        }
    }


    /**
     * Clears all networks and retains just the network with the same ssid.
     */
    void retainOnly(WifiNetwork network) {
        WifiNetwork wifiNetwork = null;
        if(network != null)
            wifiNetwork = getNetwork(network.getSSID());

        synchronized (lock) {
            networks.clear();
            if(wifiNetwork != null) {
                networks.add(wifiNetwork);
            }
        }
    }

    /**
     * Number of networks.
     */
    int size() {
        synchronized(lock) {
            return networks.size();
        }
    }

    /**
     * Creates a textual representation for an mds network.
     *
     * @param mdsNetwork
     *          the network to describe.
     *
     * @return
     *          the short description.
     */
    String describeMds(MdsNetworkInfo mdsNetwork) {
        String name = mdsNetwork.getSimOperatorName();
        boolean isRoaming = mdsNetwork.isRoaming();
        String description = String.format("MDS<%s:%s>", name, isRoaming ? "(ROAMING)" : "(CONNECTED)");
        return description;
    }


    /**
     * Builds a summary.
     */
    @Override
    public String toString() {
        StringBuffer result = new StringBuffer();

        result.append("Networks=").append(size());
        if(activeNetwork != null)
            result.append("`Hot=[").append(describe(activeNetwork.getNetwork())).append("] ");

        result.append(" `Cold=[");
        if(mdsNetwork != null)
            result.append(describeMds(mdsNetwork)).append(" ");

        for(WifiNetwork network : getColdNetworks()) {
            String description = describe(network);
            result.append(description).append(" ");
        }

        result.append("]");

        return result.toString();
    }

    /**
     * Returns a shallow copy of the collection.
     */
    @Override
    public NetworkCollection clone() {
        synchronized(lock) {
            NetworkCollection result = new NetworkCollection();
            result.networks.addAll(this.networks);
            result.activeNetwork = this.activeNetwork;
            result.mdsNetwork = this.mdsNetwork;
            return result;
        }
    }
}
