package com.sollevel.usage;

/**
 * Traffic of one network type (Wi-Fi or mobile) over a date range: sent and received bytes.
 */
public class ConnectionLocation
{
    private final String startDate;
    private final String endDate;
    private final long bytesTx;
    private final long bytesRx;

    public ConnectionLocation(String startDate, String endDate, long bytesTx, long bytesRx)
    {
        this.startDate = startDate;
        this.endDate = endDate;
        this.bytesTx = bytesTx;
        this.bytesRx = bytesRx;
    }

    public String getStartDate()
    {
        return startDate;
    }

    public String getEndDate()
    {
        return endDate;
    }

    public long getBytesTx()
    {
        return bytesTx;
    }

    public long getBytesRx()
    {
        return bytesRx;
    }

    public long getTotalBytes()
    {
        return bytesTx + bytesRx;
    }
}
