package com.sollevel.demeter;

/**
 * Implementations keep per-session WiFi byte counts measured from the last reset.
 */
public interface WifiTrafficCounter
{
    /**
     * Resets the WiFi session counters.
     */
    public void resetWiFiCounter();

    /**
     * Called to update TX and RX traffic that sent or received so far.
     */
    public void updateWifiTrafficCounter();

    /**
     * Returns WiFi sent byte count from last call to resetWiFiCounter()
     */
    public long getWifiSessionTx();

    /**
     * Returns WiFi recv byte count from last call to resetWiFiCounter()
     */
    public long getWifiSessionRx();
}
