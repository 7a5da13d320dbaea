/*
 * Counts mobile-data bytes received and sent by turning cumulative system counters into increments
 * kept by UsageCounter. The constructor picks a source: counters saved in ApplicationPrefs, a
 * NetworkStatsManager summary on API 23 and later, or TrafficStats mobile counters. It records
 * that first reading as the baseline through updateInitial. Each updateIncremental rereads the
 * same source and passes the reading to updateUsages, which adds only the difference. While the
 * source is network stats, reset and updateBytesRx/updateBytesTx write the raw counters to prefs,
 * so a new instance starts from the last saved reading instead of counting again from zero.
 */
package com.sollevel.usage2;

import android.annotation.TargetApi;
import android.app.usage.NetworkStats;
import android.app.usage.NetworkStatsManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.TrafficStats;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.fendatro.smartconnect.SmartConnectSdk;
import com.sollevel.config.ApplicationPrefs;
import com.sollevel.util.DeviceInfo;
import com.sollevel.util.OmLogger;

public class CellUsageCounter extends UsageCounter
{
    private final Context context;
    private long rxBytes, txBytes ;
    /**
     * Saved counters read at construction; reset checks them to decide whether stored values must
     * be cleared.
     */
    private long cellInitialRx, cellInitialTx;
    ApplicationPrefs counterStore; 
    
    public CellUsageCounter(Context context)
    {
        super();
        this.context = context;
        counterStore = ApplicationPrefs.getInstance(context);
        cellInitialRx = counterStore.getCellRxCounter();
        cellInitialTx = counterStore.getCellTxCounter();
        // Both saved counters must be positive to be reused. They are taken as a network-stats
        // reading without a query, so the first updateIncremental counts everything since the
        // save: saved rx 1000 and a later query of 1500 add 500.
        if (cellInitialRx > 0 && cellInitialTx > 0)
        {
            rxBytes = cellInitialRx;
            txBytes = cellInitialTx;
            counterSource = CounterSource.NETWORK_STATS;
        }
        else
        {
            if (DeviceInfo.getAndroidSdkVersion() >= 23)
                loadNetworkStats();
            // loadNetworkStats leaves the source at DEFAULT when a permission is missing or the
            // query throws, so traffic stats is the fallback.
            if (counterSource == CounterSource.DEFAULT)
                loadTrafficStats();
        }
        OmLogger.i("OM.Demeter.CellUsageCounter", 
                new Object[] {String.format("On Initial Cell Usages counter RxByte=%d, Txbytes=%d", rxBytes, txBytes)});
        // initialize the counter, so next update is an incremental value
        if (txBytes > 0 && rxBytes > 0)
            updateInitial(txBytes, rxBytes);
            
    }
    
    private void loadTrafficStats()
    {
        // TrafficStats reports UNSUPPORTED (-1) when the device cannot give mobile counters.
        rxBytes = TrafficStats.getMobileRxBytes();
        txBytes = TrafficStats.getMobileTxBytes();
        counterSource = CounterSource.TRAFFIC_STATS;
    }
    
    @TargetApi(Build.VERSION_CODES.M)
    private boolean loadNetworkStats()
    {
        // If either permission is missing, the method returns false without touching rxBytes,
        // txBytes or the source.
        if (SmartConnectSdk.getUsageTracker().hasNetworkStatsPermission(context) 
                && SmartConnectSdk.getUsageTracker().hasPhoneStatePermission(context)) 
        {
            try 
            {
                NetworkStatsManager nsManager = 
                        (NetworkStatsManager) context.getSystemService(Context.NETWORK_STATS_SERVICE);
                TelephonyManager telephonyManager = 
                        (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                String subscriberId = (telephonyManager != null) ? 
                        telephonyManager.getSubscriberId() : "";
                OmLogger.d("OM.Demeter.CellUsageCounter", 
                        new Object[] {"subscriberId " + subscriberId});
                // The bucket sums mobile traffic from time 0 to now, so only its change between
                // calls counts as usage.
                NetworkStats.Bucket bucket = nsManager.querySummaryForDevice(
                        ConnectivityManager.TYPE_MOBILE, subscriberId,
                        0, System.currentTimeMillis());
                rxBytes = bucket.getRxBytes();
                txBytes = bucket.getTxBytes();
                OmLogger.d("OM.Demeter.CellUsageCounter", 
                        new Object[] {String.format("Cell Usages counter RxByte=%d, Txbytes=%d", rxBytes, txBytes)});
                counterSource = CounterSource.NETWORK_STATS;
                return true;
            } 
            catch (Exception e) 
            {
                OmLogger.e("OM.Demeter.CellUsageCounter", e.getMessage());
            }
        }
        return false;
    }
    
    public long getRxCounter()
    {
        return rxBytes;
    }

    public long getTxCounter()
    {
        return txBytes;
    }
    
    @Override
    public void reset()
    {
        // Saving before super.reset keeps the raw counters as the next baseline while the
        // accumulated totals go to zero.
        if (counterSource == CounterSource.NETWORK_STATS)
        {
            counterStore.setCellRxCounter(rxBytes);
            counterStore.setCellTxCounter(txBytes);
        }
        else if (cellInitialRx > 0 || cellInitialTx > 0)
        {
            counterStore.setCellRxCounter(0);
            counterStore.setCellTxCounter(0);
        }
        OmLogger.i("OM.Demeter.CellUsageCounter", 
                new Object[] {String.format("OnReset Cell Usages counter RxByte=%d, Txbytes=%d", rxBytes, txBytes)});
        super.reset();
    }
    
    public long updateBytesRx()
    {
        if (counterSource == CounterSource.NETWORK_STATS)
            counterStore.setCellRxCounter(rxBytes);
        return super.getBytesRx();
    }
    
    public long updateBytesTx()
    {
        if (counterSource == CounterSource.NETWORK_STATS)
            counterStore.setCellTxCounter(txBytes);
        return super.getBytesTx();
    }
    
    /**
     * Incremental updates the tx and rx bytes since first update
     * if network stats permission is revoked, 
     * re-initialize to traffic stats 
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
                
                    
                case NETWORK_STATS:
                    // if user revoked permission after last update, 
                    // then revert back to older source. so new counter can be fetched
                    if (!loadNetworkStats())
                    {
                        OmLogger.i("OM.Demeter.CellUsageCounter", new Object[] {"Counter source has changed and this counter cannot be updated, initialize again"});
                        loadTrafficStats();
                        if (txBytes > 0 && rxBytes > 0)
                            updateInitial(txBytes, rxBytes);
                        else 
                            updateInitial(-1, -1);
                        counterStore.setCellRxCounter(0);
                        counterStore.setCellTxCounter(0);
                        counterSource = CounterSource.TRAFFIC_STATS;
                        
                    }
                    break;

                default:
                    break;
            }
            // Adds the change only when old and new counters are valid and neither decreased.
            updateUsages(txBytes, rxBytes);
        }
    }
}
