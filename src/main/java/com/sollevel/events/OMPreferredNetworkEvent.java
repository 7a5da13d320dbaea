package com.sollevel.events;


/**
 * A network was added to or removed from the preferred list.
 */
public class OMPreferredNetworkEvent extends OMEvent {

    private final String ssid;
    private final boolean preferred;

    public OMPreferredNetworkEvent(String ssid, boolean preferred) {
        this.ssid = ssid;
        this.preferred = preferred;
    }

    public String getSsid() {
        return ssid;
    }

    public boolean isPreferred() {
        return preferred;
    }
}
