package com.fendaTro.OpenMobile.quality;

/**
 * converts a rate into kilo and mega units by successive division by 1024
 * 
 */
public class DataRate
{
    public static DataRateValues convert(double bps)
    {
        DataRateValues rates = new DataRateValues();
        // Uses 1024 per step, so 2,097,152 bytes per second gives 2048 kbps and 2 mbps.
        double kbps = bps * (1 / 1024.0);
        double mbps = kbps * (1 / 1024.0);
        rates.bytesPerSecond = bps;
        rates.kbps = kbps;
        rates.mbps = mbps;
        return rates;
    }

    public static class DataRateValues
    {
        public double kbps = 0;
        public double mbps = 0;
        public double bytesPerSecond = 0;
    }

}
