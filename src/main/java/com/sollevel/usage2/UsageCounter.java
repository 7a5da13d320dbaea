package com.sollevel.usage2;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Serializable;

/**
 * This class stores the amount of incremental tx and rx bytes 
 * since the last reset
 */
class UsageCounter implements Serializable
{
    enum CounterSource
    {
        DEFAULT, 
        NETWORK_STATS, 
        INTERNAL_FILE, 
        TRAFFIC_STATS
    }
    
    private long txTotal = 0;
    private long rxTotal = 0;
    private long startTimeStamp;
    private long endTimeStamp;
    
    private long lastRxCounter = -1;
    private long lastTxCounter = -1;
    
    CounterSource counterSource = CounterSource.DEFAULT;

    public UsageCounter()
    {
        startTimeStamp = System.currentTimeMillis();
    }
    
    /**
     * Reads and returns the long stored in the file
     * @param fileName
     * @return long int
     */
    long readCounterFile(String fileName)
    {
        File counterFile = new File(fileName);
        BufferedReader bufferedReader = null;
        long ipCounter = -1;
        try
        {
            bufferedReader = new BufferedReader(new FileReader(counterFile));
            ipCounter = Long.parseLong(bufferedReader.readLine());
        }
        catch (Exception e)
        {
        }
        finally
        {
            if (bufferedReader != null)
                try
                {
                    bufferedReader.close();
                }
                catch (IOException e)
                {
                    //ignore
                }
        }
        return ipCounter;
    }
    
    void addRx(long newRx)
    {
        rxTotal += newRx;
    }
    
    void addTx(long newTx)
    {
        txTotal += newTx;
    }
    
    protected long getBytesRx()
    {
        return rxTotal;
    }
    
    protected long getBytesTx()
    {
        return txTotal;
    }
    
    public long getEndTimeStamp()
    {
        return endTimeStamp;
    }

    public long getStartTimeStamp()
    {
        return startTimeStamp;
    }
    
    /**
     * reset counter to default values
     */
    protected void reset()
    {
        startTimeStamp = System.currentTimeMillis();
        txTotal = 0; 
        rxTotal =  0;
    }
    
    protected void updateInitial(long txCounter, long rxCounter)
    {
        lastRxCounter = rxCounter;
        lastTxCounter = txCounter;
    }
    
    protected void  updateUsages(long txCounter, long rxCounter)
    {
        long rxDiff = rxCounter - lastRxCounter;
        long txDiff = txCounter - lastTxCounter;
        
        // update usages (Change in TX/RX counters) if counters have been initialized
        // and the new counter values are not less than the old values.
        if (lastRxCounter != -1 && lastTxCounter != -1 && rxDiff >= 0 && txDiff >= 0)
        {
            addRx(rxDiff);
            addTx(txDiff);
        }

        if (txCounter > 0 && rxCounter > 0)
        {
            lastRxCounter = rxCounter;
            lastTxCounter = txCounter;
        }
            
        endTimeStamp = System.currentTimeMillis();
    }
}
