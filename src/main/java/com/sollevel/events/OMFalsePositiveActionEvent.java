/*
 * Records a user adding or removing a false-positive report, with the network's SSID, MAC address,
 * profile id and coordinates, all fixed at construction.
 */
package com.sollevel.events;


/**
 * The user added or removed a false-positive report for a network.
 */
public class OMFalsePositiveActionEvent extends OMEvent {

    private final Action action;
    private final String ssid;
    private final String macAddress;
    private final String profileId;
    /**
     * Latitude and longitude stay the strings that were passed; nothing here parses or
     * range-checks them, so a receiver must handle null or unparsable text.
     */
    private final String mLat;
    private final String mLon;

    public OMFalsePositiveActionEvent(Action action, String ssid, String macAddress, String profileId, String mLat, String mLon) {
        this.action = action;
        this.ssid = ssid;
        this.macAddress = macAddress;
        this.profileId = profileId;
        this.mLat = mLat;
        this.mLon = mLon;
    }

    public Action getAction() {
        return action;
    }

    public String getSsid() {
        return ssid;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public String getProfileId() {
        return profileId;
    }

    public String getmLat() {
        return mLat;
    }

    public String getmLon() {
        return mLon;
    }

    public enum Action {
        ADD,
        REMOVE
    }
}
