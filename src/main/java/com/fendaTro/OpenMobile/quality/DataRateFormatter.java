package com.fendaTro.OpenMobile.quality;

/**
 * The DataRateFormatter is a utility class to help show bytes/second in either Kbps or Mbps as appropriate I.e if data rate is less than 1.0 Mbps then show in Kbps
 */
public class DataRateFormatter
{
    private final String kbpsLabel = "Kbps";
    private final String mbpsLabel = "Mbps";
    private DataRate.DataRateValues rates;
    private String unit;

    public DataRateFormatter(DataRate.DataRateValues rates)
    {
        this.rates = rates;
        unit = "";
    }

    /**
     * The units used in the corresponding data value. A call to getDataRate sets the unit variable.
     * 
     * @return The unit used in conjunction with the data rate. Note that getDataRate must be called first before getUnit or else an empty string is returned.
     */
    public String getUnit()
    {
        return unit;
    }

    /**
     * @return A double expression of the raw datarate value either in Kbps or Mbps as appropriate
     */
    public double getDataRate()
    {
        double rate;
        // The switch to Mbps happens at exactly 1.0 mbps, which is 1,048,576 bytes per second. An
        // input of 524,288 is shown as 512 Kbps. This call also sets the unit that getUnit
        // returns.
        if (rates.mbps >= 1.0)
        {
            unit = mbpsLabel;
            rate = rates.mbps;
        }
        else
        {
            unit = kbpsLabel;
            rate = rates.kbps;
        }
        return rate;
    }

}
