package com.sollevel.usage;

import android.net.TrafficStats;

/**
 * Snapshot of the device's byte counters since boot (TrafficStats): all interfaces and the mobile
 * ones; Wi-Fi is taken as all minus mobile. updateFromOs() takes a new snapshot.
 */
public class TrafficCounters
{
    private long totalTx;
    private long totalRx;
    private long mobileTx;
    private long mobileRx;

    public void updateFromOs()
    {
        totalTx = Math.max(0, TrafficStats.getTotalTxBytes());
        totalRx = Math.max(0, TrafficStats.getTotalRxBytes());
        mobileTx = Math.max(0, TrafficStats.getMobileTxBytes());
        mobileRx = Math.max(0, TrafficStats.getMobileRxBytes());
    }

    public long getMobileTx()
    {
        return mobileTx;
    }

    public long getMobileRx()
    {
        return mobileRx;
    }

    public long getWifiTx()
    {
        return Math.max(0, totalTx - mobileTx);
    }

    public long getWifiRx()
    {
        return Math.max(0, totalRx - mobileRx);
    }

    /**
     * Bytes counted since the earlier reading. A counter below the earlier reading was reset (the
     * device restarted), so all of it is new.
     */
    public static long delta(long current, long previous)
    {
        return (current >= previous) ? current - previous : current;
    }
}
