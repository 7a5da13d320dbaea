/*
 * Counts Wi-Fi bytes received and sent as increments over a cumulative counter, using the
 * baseline-and-difference scheme of UsageCounter.updateUsages. The constructor tries a
 * NetworkStatsManager Wi-Fi summary on API 23 and later. If that fails, it uses all-interface
 * TrafficStats on API 24 and later, or the wlan0 sysfs counters on older releases with
 * TrafficStats as fallback. The chosen source is kept for later updateIncremental calls, and
 * nothing is saved between instances.
 */
package com.sollevel.usage2;

import android.annotation.TargetApi;
import android.app.usage.NetworkStats;
import android.app.usage.NetworkStatsManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.TrafficStats;
import android.os.Build;

import com.fendatro.smartconnect.SmartConnectSdk;
import com.sollevel.util.DeviceInfo;
import com.sollevel.util.OmLogger;

public class WifiUsageCounter extends UsageCounter
{
    private final Context context;
    private long rxBytes, txBytes ;
    
    public WifiUsageCounter(Context context)
    {
        super();
        this.context = context;
        // The source stays DEFAULT when a permission is missing or the query fails.
        if (DeviceInfo.getAndroidSdkVersion() >= 23)
            loadNetworkStats();
        if (counterSource == CounterSource.DEFAULT)
        {
            if (DeviceInfo.getAndroidSdkVersion() >= 24)
                loadTrafficStats();
            else
                loadInternalFile(true);
        }
        OmLogger.i("OM.Demeter.WifiUsageCounter", 
                new Object[] {String.format("WiFi Usages counter RxByte=%d, Txbytes=%d", rxBytes, txBytes)});

        // initialize the counter, so next update is an incremental value
        updateInitial(txBytes, rxBytes);
            
    }
    
    /**
     * WiFi data API gets the total RxBytes and TxBytes(does not differentiate wifi or cell)
     */
    private void loadTrafficStats()
    {
        rxBytes = TrafficStats.getTotalRxBytes();
        txBytes = TrafficStats.getTotalTxBytes();
        counterSource = CounterSource.TRAFFIC_STATS;
    }
    
    /**
     * Reads the wlan0 interface counters; falls back to traffic stats
     * if they cannot be read and that is allowed
     */
    private void loadInternalFile(boolean loadTrafficStatAllowed)
    {
        long ipCounterRx, ipCounterTx;
        // readCounterFile returns -1 when the file is missing or its first line is not a number,
        // so both reads must succeed for the file source to be used.
        ipCounterRx = readCounterFile("/sys/class/net/wlan0/statistics/rx_bytes");
        ipCounterTx = readCounterFile("/sys/class/net/wlan0/statistics/tx_bytes");
        if (ipCounterRx != -1 && ipCounterTx != -1)
        {
            rxBytes = ipCounterRx;
            txBytes = ipCounterTx;
            counterSource = CounterSource.INTERNAL_FILE;
        }
        else if (loadTrafficStatAllowed)
            loadTrafficStats();
    }

    @TargetApi(Build.VERSION_CODES.M)
    private boolean loadNetworkStats()
    {
        if (SmartConnectSdk.getUsageTracker().hasNetworkStatsPermission(context) 
                && SmartConnectSdk.getUsageTracker().hasPhoneStatePermission(context)) 
        {
            try 
            {
                NetworkStatsManager nsManager = 
                        (NetworkStatsManager) context.getSystemService(Context.NETWORK_STATS_SERVICE);
                // Sums all Wi-Fi traffic from time 0 to now, so the reading is cumulative.
                NetworkStats.Bucket bucket = nsManager.querySummaryForDevice(
                        ConnectivityManager.TYPE_WIFI, 
                        "",
                        0, System.currentTimeMillis());
                rxBytes = bucket.getRxBytes();
                txBytes = bucket.getTxBytes();
                counterSource = CounterSource.NETWORK_STATS;
                return true;
            } 
            catch (Exception e) 
            {
            }
        }
        return false;
    }
    
    /**
     * Widened to public; returns bytes accumulated since the last reset, not the raw counter.
     */
    @Override
    public long getBytesRx()
    {
        return super.getBytesRx();
    }
    
    @Override
    public long getBytesTx()
    {
        return super.getBytesTx();
    }
    
    @Override
    public void reset()
    {
        // Only totals and start time are cleared; the baseline stays, so the next update counts
        // from the last reading.
        super.reset();
    }
    
    /**
     * Incremental updates the tx and rx bytes since first update
     * if network stats can no longer be read, 
     * the old values are retained 
     */
    public void updateIncremental()
    {
        if (counterSource != null )
        {
            switch(counterSource)
            {
                case TRAFFIC_STATS:
                    loadTrafficStats();
                    break;
                
                    
                case INTERNAL_FILE:
                    loadInternalFile(false);
                    break;
                    
                case NETWORK_STATS:
                    // Old values and source are kept, so the next call retries; once a query
                    // succeeds, all traffic since the last good reading is added at once.
                    if (!loadNetworkStats())
                    {
                        OmLogger.i("OM.Demeter.WifiUsageCounter", new Object[] {"Counter source has changed and this counter cannot be updated. Retaining old values"});
                    }
                    break;

                default:
                    break;
            }
        }
        // Runs even when counterSource is null, advancing the end time with unchanged values.
        updateUsages(txBytes, rxBytes);
    }
}
