/*
 * Wraps one Wi-Fi usage counter and one cellular usage counter behind a single object. The Wi-Fi
 * methods implement WifiTrafficCounter and the cell methods are additions. Reset and update calls
 * on either counter synchronize on this object, so they run one at a time across both counters.
 * The getters take no lock.
 */
package com.sollevel.demeter;

import android.content.Context;

import com.sollevel.usage2.CellUsageCounter;
import com.sollevel.usage2.WifiUsageCounter;

public class TrafficCounters implements WifiTrafficCounter
{
    private WifiUsageCounter wifiCounter;
    private CellUsageCounter cellCounter;

    public TrafficCounters(Context context)
    {
        wifiCounter = new WifiUsageCounter(context);
        cellCounter = new CellUsageCounter(context);
    }

    /**
     * Reads through updateBytesRx rather than a plain getter, as getCellBytesTx does with
     * updateBytesTx, so these two reads go into the counter's update path.
     */
    public long getCellBytesRx()
    {
        return cellCounter.updateBytesRx();
    }

    public long getCellBytesTx()
    {
        return cellCounter.updateBytesTx();
    }

    public long getCellEndTimeStamp()
    {
        return cellCounter.getEndTimeStamp();
    }

    public long getCellRxCounter()
    {
        return cellCounter.getRxCounter();
    }

    public long getCellStartTimeStamp()
    {
        return cellCounter.getStartTimeStamp();
    }

    public long getCellTxCounter()
    {
        return cellCounter.getTxCounter();
    }

    @Override
    public long getWifiSessionRx()
    {
        return wifiCounter.getBytesRx();
    }

    @Override
    public long getWifiSessionTx()
    {
        return wifiCounter.getBytesTx();
    }

    public void resetCellCounter()
    {
        synchronized (this) {
            cellCounter.reset();
        }
    }

    @Override
    public void resetWiFiCounter()
    {
        synchronized (this) {
            wifiCounter.reset();
        }
    }

    public void updateCellTrafficCounter()
    {
        synchronized (this) {
            cellCounter.updateIncremental();
        }
    }

    @Override
    public void updateWifiTrafficCounter()
    {
        synchronized (this) {
            wifiCounter.updateIncremental();
        }
    }
}
