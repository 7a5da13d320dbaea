/*
 * Reports the network collection the auto-connector handled together with an int status code;
 * getNoConnectReason() returns that code and is the only name it is exposed under.
 */
package com.sollevel.events;

import com.sollevel.network.NetworkCollection;

/**
 * The auto-connector processed the available networks.
 */
public class OMNetworksProcessedEvent extends OMEvent {

    private final NetworkCollection networkList;
    private final int reasonStatusCode;

    public OMNetworksProcessedEvent(NetworkCollection networkList, int reasonStatusCode) {
        this.networkList = networkList;
        this.reasonStatusCode = reasonStatusCode;
    }

    public NetworkCollection getNetworkList() {
        return networkList;
    }

    public int getNoConnectReason() {
        return reasonStatusCode;
    }
}
