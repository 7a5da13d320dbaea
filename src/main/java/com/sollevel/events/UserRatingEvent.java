/*
 * Records a user's rating of one network: its type, the rating, its SSID and its BSSID. The rating
 * is stored exactly as passed, so any range it has is set by the caller.
 */
package com.sollevel.events;

import com.sollevel.activation.NetworkType;

/**
 * The user rated a network.
 */
public class UserRatingEvent extends OMEvent {

    private final NetworkType networkType;
    private final int rating;
    private final String ssid;
    private final String bssid;

    public UserRatingEvent(NetworkType networkType, int rating, String ssid, String bssid) {
        this.networkType = networkType;
        this.rating = rating;
        this.ssid = ssid;
        this.bssid = bssid;
    }

    public NetworkType getNetworkType() {
        return networkType;
    }

    public int getRating() {
        return rating;
    }

    public String getSsid() {
        return ssid;
    }

    public String getBssid() {
        return bssid;
    }
}
