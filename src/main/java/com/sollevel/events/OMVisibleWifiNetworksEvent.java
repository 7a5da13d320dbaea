/*
 * Holds the list of Wi-Fi networks shown to the user. The list is kept by reference, so later
 * changes to it show through getListOfNetworks.
 */
package com.sollevel.events;

import com.sollevel.conn.wlan.WifiNetwork;
import java.util.List;

/**
 * The Wi-Fi networks shown to the user.
 */
public class OMVisibleWifiNetworksEvent extends OMEvent {

    private final List<WifiNetwork> listOfNetworks;

    public OMVisibleWifiNetworksEvent(List<WifiNetwork> listOfNetworks) {
        this.listOfNetworks = listOfNetworks;
    }

    public List<WifiNetwork> getListOfNetworks() {
        return listOfNetworks;
    }
}
