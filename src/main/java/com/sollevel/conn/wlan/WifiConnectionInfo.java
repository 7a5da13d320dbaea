/*
 * Immutable holder for one Wi-Fi connection. The constructor copies each argument into a final
 * field and changes only the SSID, which it passes through WifiNetwork.stripSsidQuotes. The
 * getters return the stored values unchanged. Nothing is recomputed after construction, so an
 * instance keeps describing the connection as it was when built.
 */
package com.sollevel.conn.wlan;

/**
 * Snapshot of the current Wi-Fi connection (from WifiManager.getConnectionInfo). The SSID is kept
 * without the quotes Android puts around it.
 */
public class WifiConnectionInfo
{
    private final String ssid;
    private final String bssid;
    private final boolean hiddenSSID;
    private final int ipAddress;
    private final int linkSpeed;
    private final String macAddress;
    private final int networkId;
    private final int rssi;
    private final int frequency;

    public WifiConnectionInfo(String ssid, String bssid, boolean hiddenSSID, int ipAddress, int linkSpeed,
                              String macAddress, int networkId, int rssi, int frequency)
    {
        // The SSID is the only value normalized; the BSSID and MAC address are stored exactly as
        // passed, null included.
        this.ssid = WifiNetwork.stripSsidQuotes(ssid);
        this.bssid = bssid;
        this.hiddenSSID = hiddenSSID;
        this.ipAddress = ipAddress;
        this.linkSpeed = linkSpeed;
        this.macAddress = macAddress;
        this.networkId = networkId;
        this.rssi = rssi;
        this.frequency = frequency;
    }

    public String getSSID()
    {
        return ssid;
    }

    public String getBssid()
    {
        return bssid;
    }

    public boolean isHiddenSSID()
    {
        return hiddenSSID;
    }

    public int getIpAddress()
    {
        return ipAddress;
    }

    public int getLinkSpeed()
    {
        return linkSpeed;
    }

    public String getMacAddress()
    {
        return macAddress;
    }

    public int getNetworkId()
    {
        return networkId;
    }

    public int getRssi()
    {
        return rssi;
    }

    public int getFrequency()
    {
        return frequency;
    }

    @Override
    public String toString()
    {
        // The IP address, link speed and MAC address are left out of this log line. The int fields
        // autobox to Integer, which is what %d needs.
        return String.format("ssid=%s bssid=%s hidden=%s netId=%d rssi=%d freq=%d", ssid, bssid, hiddenSSID,
                networkId, rssi, frequency);
    }
}
