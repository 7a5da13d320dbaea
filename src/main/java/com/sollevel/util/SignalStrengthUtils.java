/*
 * Maps a Wi-Fi RSSI in dBm linearly onto signal levels, clamped at -100 and -55 dBm.
 */
package com.sollevel.util;

public class SignalStrengthUtils {
    public static int calculateSignalLevel(int rssi, int numLevels) {
        if (rssi <= -100) {
            return 0;
        } else if (rssi >= -55)
            return numLevels - 1;
        else {
            float inputRange = (-55) - (-100);
            float outputRange = numLevels;
            // With 100 levels, -80 gives 20 / 45 * 100 = 44.
            return (int)((float)(rssi - (-100)) / inputRange * outputRange);
        }
    }
    
    public static int convertWifiDbmToPercentage(int dBm)
    {
    	int signalLevel = SignalStrengthUtils.calculateSignalLevel(dBm, 100);
        return signalLevel;
    }	
}
