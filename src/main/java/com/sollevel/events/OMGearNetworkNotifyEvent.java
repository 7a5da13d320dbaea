package com.sollevel.events;


/**
 * The wearable was notified about a network.
 */
public class OMGearNetworkNotifyEvent extends OMGearEvent {

    private final String ssid;

    public OMGearNetworkNotifyEvent(String ssid) {
        this.ssid = ssid;
    }

    public String getSsid() {
        return ssid;
    }
}
