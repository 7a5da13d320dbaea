package com.sollevel.events;


/**
 * The wearable asked to connect to a network.
 */
public class OMGearNetworkConnectEvent extends OMGearEvent {

    private final String ssid;

    public OMGearNetworkConnectEvent(String ssid) {
        this.ssid = ssid;
    }

    public String getSsid() {
        return ssid;
    }
}
