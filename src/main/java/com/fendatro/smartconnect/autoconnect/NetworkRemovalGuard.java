package com.fendatro.smartconnect.autoconnect;

/**
 * Asked by the Wi-Fi connection manager before it removes a saved Wi-Fi configuration (unless the
 * removal bypasses the guard). A false answer keeps the configuration.
 */
public interface NetworkRemovalGuard
{
    /**
     * @param ssid SSID of the configuration, without quotes
     * @param bssid BSSID of the configuration, may be null
     * @return true when the configuration may be removed
     */
    boolean canRemoveNetworkConfig(String ssid, String bssid);
}
