/*
 * Holds one snapshot of network status: the active network (Wi-Fi, mobile or none), a list of
 * Wi-Fi networks and an error code. Each method synchronizes on the object, so each read or write
 * sees a whole state. clone builds a separate copy by cloning the active network and each listed
 * network, and reset returns everything to its starting values.
 */
package com.fendatro.smartconnect.autoconnect;

import java.util.ArrayList;

/**
 * Holds the active network and the list of Wi-Fi networks.
 */
public class NetworkState
{
    private Network2 activeNetwork;
    private ArrayList<WifiNetwork> networkList;
    /**
     * Zero means no error; toString prints the code only when it is non-zero.
     */
    private int errorCode;

    public NetworkState()
    {
        networkList = new ArrayList<WifiNetwork>();
        errorCode = 0;
    }

    /**
     * Resets the NetworkState object to initial values
     */
    synchronized void reset()
    {
        activeNetwork = null;
        // Empties the current list object rather than replacing it, so a list given earlier
        // through setNetworkList or getNetworkList is emptied as well.
        networkList.clear();
        errorCode = 0;
    }

    /**
     * This creates a copy of the NetworkState for all the parameters into a
     * new object
     * 
     * @return the copy
     */
    @Override
    public synchronized NetworkState clone()
    {
        NetworkState netState = new NetworkState();

        if (activeNetwork != null)
        {
            if(activeNetwork instanceof WifiNetwork)
            {
                netState.activeNetwork = ((WifiNetwork)activeNetwork).clone();
            }
            else
            {
                // An active network that is not a WifiNetwork must be a MobileNetwork, or this
                // cast throws ClassCastException.
                netState.activeNetwork = ((MobileNetwork)activeNetwork).clone();
            }
        }
        else
        {
            netState.activeNetwork = null;
        }

        for (WifiNetwork network : networkList)
        {
            netState.networkList.add(network.clone());
        }

        netState.errorCode = errorCode;
        return netState;
    }

    public synchronized Network2 getActiveNetwork()
    {
        return activeNetwork;
    }

    public synchronized ArrayList<WifiNetwork> getNetworkList()
    {
        // Returns the stored list itself, so changes made by the caller change this state.
        return networkList;
    }

    public synchronized void setErrorCode(int errorCode)
    {
        this.errorCode = errorCode;
    }

    synchronized void setActiveNetwork(Network2 network)
    {
        this.activeNetwork = network;
    }

    public synchronized void setNetworkList(ArrayList<WifiNetwork> networkList)
    {
        // Keeps the caller's list itself, so the caller's later changes show up here.
        this.networkList = networkList;
    }

    @Override
    public synchronized String toString()
    {
        StringBuffer str = new StringBuffer();
        str.append("Networks=").append(networkList.size());
        if (activeNetwork != null)
        {
            str.append("ActiveNetwork=[").append(activeNetwork.toString())
                    .append("] ");
        }

        str.append(", NetworkList=[");
        for (WifiNetwork network : networkList)
        {
            str.append(network.toCompactString()).append(" ");
        }
        str.append("]");

        if (errorCode != 0)
        {
            str.append(", Error : ").append(errorCode);
        }

        return str.toString();
    }
}
