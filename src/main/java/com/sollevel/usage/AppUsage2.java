package com.sollevel.usage;

/**
 * Traffic of one app (process) on one date: sent and received bytes. For a running process read
 * from the OS the counts are the process's cumulative counters and the date is "now".
 */
public class AppUsage2
{
    private final String date;
    private final String appName;
    private final String processName;
    private final int pid;
    private long bytesTx;
    private long bytesRx;

    public AppUsage2(String date, String appName, String processName, int pid, long bytesTx, long bytesRx)
    {
        this.date = date;
        this.appName = appName;
        this.processName = processName;
        this.pid = pid;
        this.bytesTx = bytesTx;
        this.bytesRx = bytesRx;
    }

    public String getDate()
    {
        return date;
    }

    public String getAppName()
    {
        return appName;
    }

    public String getProcessName()
    {
        return processName;
    }

    public int getPid()
    {
        return pid;
    }

    public long getBytesTx()
    {
        return bytesTx;
    }

    public void setBytesTx(long bytesTx)
    {
        this.bytesTx = bytesTx;
    }

    public long getBytesRx()
    {
        return bytesRx;
    }

    public void setBytesRx(long bytesRx)
    {
        this.bytesRx = bytesRx;
    }

    public long getTotalBytes()
    {
        return bytesTx + bytesRx;
    }
}
