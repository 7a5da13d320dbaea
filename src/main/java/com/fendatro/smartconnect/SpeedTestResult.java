/*
 * Pairs latency or full speed-test statistics with a timestamp. Rate getters read the stats only
 * when they are SpeedTestStats, and latency comes from either kind.
 */
package com.fendatro.smartconnect;

import com.fendatro.smartconnect.nettest.LatencyTestStats;
import com.fendatro.smartconnect.nettest.SpeedTestStats;

public class SpeedTestResult
{
    private final LatencyTestStats testStats;
    private final long timeStamp;


    public double getDownloadRate(){
        // Latency-only stats give 0 for the download rate, and the same holds for the upload rate
        // below.
        return testStats instanceof SpeedTestStats?((SpeedTestStats) testStats).getAverageDownloadRate():0;
    }

    public float getLatency(){
        return  testStats.getLatency();
    }

    public LatencyTestStats getTestStats(){
        return  testStats;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public double getUploadRate(){
        return testStats instanceof  SpeedTestStats?((SpeedTestStats) testStats).getAverageUploadRate():0;
    }


    public SpeedTestResult(LatencyTestStats testStats,long timeStamp){
        this.testStats=testStats;
        this.timeStamp=timeStamp;
    }


    /**
     * SpeedTestStats is stored in the same LatencyTestStats field, so the rate getters recover it
     * through the instanceof check.
     */
    public SpeedTestResult(SpeedTestStats testStats,long timeStamp){
        this.testStats=testStats;
        this.timeStamp=timeStamp;
    }

}
