/*
 * Records one on-net check: whether the device was on-net, plus the SSID, latitude and longitude
 * strings and the profile id, all fixed at construction.
 */
package com.sollevel.events;


/**
 * An on-net check result.
 */
public class OMOnNetEvent extends OMEvent {

    private final boolean onNet;
    private final String ssid;
    private final String latitude;
    private final String longitude;
    private final String profileId;

    public OMOnNetEvent(boolean onNet, String ssid, String latitude, String longitude, String profileId) {
        this.onNet = onNet;
        this.ssid = ssid;
        this.latitude = latitude;
        this.longitude = longitude;
        this.profileId = profileId;
    }
}
