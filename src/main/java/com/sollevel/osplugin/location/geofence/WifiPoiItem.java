package com.sollevel.osplugin.location.geofence;

/**
 * A Wi-Fi network learned at a geofence (point of interest), with a weight that grows with each
 * connection there. Items are equal when their SSIDs are, so a set holds one item per SSID.
 */
public class WifiPoiItem {
    private String ssid;
    private boolean secure;
    private int weight;
    private int attempts;

    public String getSsid() {
        return ssid;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public boolean isSecure() {
        return secure;
    }

    public void setSecure(boolean secure) {
        this.secure = secure;
    }

    public int getWeight() {
        return weight;
    }

    public void incrementWeight(int increment) {
        this.weight += increment;
    }

    public int getAttempts() {
        return attempts;
    }

    /**
     * Counts a connection attempt to this network while inside its geofence.
     */
    public void incrementAttempts() {
        attempts++;
    }

    void setAttempts(int attempts) {
        this.attempts = attempts;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof WifiPoiItem && ssid != null && ssid.equals(((WifiPoiItem) o).ssid);
    }

    @Override
    public int hashCode() {
        return (ssid != null) ? ssid.hashCode() : 0;
    }

    @Override
    public String toString() {
        return String.format("%s(secure=%s, weight=%d, attempts=%d)", ssid, secure, weight, attempts);
    }
}
