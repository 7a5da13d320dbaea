package com.sollevel.f.blacklist;

/**
 * A cached blacklist hit: the network's SSID and MAC ("any" for every BSSID of the SSID) and when
 * it was last looked up.
 */
class BlacklistEntry
{
    private final String ssid;
    private final String mac;
    private long lastAccessTime;

    BlacklistEntry(String ssid, String mac)
    {
        this.ssid = ssid;
        this.mac = mac;
    }

    String getSsid()
    {
        return ssid;
    }

    String getMac()
    {
        return mac;
    }

    long getLastAccessTime()
    {
        return lastAccessTime;
    }

    void updateAccessTime()
    {
        lastAccessTime = System.currentTimeMillis();
    }
}
