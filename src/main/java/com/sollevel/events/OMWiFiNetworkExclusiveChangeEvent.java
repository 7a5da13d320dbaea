/*
 * Records one exclusivity switch: the network's SSID and whether exclusivity is now on (true) or
 * off (false). Both are fixed at construction.
 */
package com.sollevel.events;


/**
 * A network was made exclusive or no longer exclusive.
 */
public class OMWiFiNetworkExclusiveChangeEvent extends OMEvent {

    private final String ssid;
    private final boolean exclusiveOn;

    public OMWiFiNetworkExclusiveChangeEvent(String ssid, boolean exclusiveOn) {
        this.ssid = ssid;
        this.exclusiveOn = exclusiveOn;
    }

    public String getSsid() {
        return ssid;
    }

    public boolean isExclusiveOn() {
        return exclusiveOn;
    }
}
