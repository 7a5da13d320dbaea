package com.fendatro.smartconnect.nettest;

import com.sollevel.util.OmLogger;
import com.sollevel.util.StringUtil2;

import java.net.URL;
import java.util.concurrent.TimeUnit;

/**
 * This class is used to hold the stats information
 * and get fill in by connection quality task and updated 
 * to the owner class which initiated the test
 *
 */
public class SpeedTestStats extends LatencyTestStats implements Comparable<SpeedTestStats> {
    private static String TAG = "SMCSpeedTestStats";

    /**
     * The upload url
     */
    protected URL uploadUrl;
    /**
     * Holds the average download rate
     */
    protected double averageDownloadRate = 0;
    /**
     * Holds the upload rate
     */
    protected double uploadRate = 0;
    
     /*Holds the download rate
     */
    protected double downloadRate = 0;
    
     /*Holds the upload rate
     */
    protected double averageUploadRate = 0;
    /**
     * Upload progress, which gives intermediate status of the connection 
     * progress
     */
    protected int uploadProgress = 0;
    /**
     * Download progress, which gives intermediate status of the connection 
     * progress
     */
    protected int downloadProgress = 0;
    /**
     * Holds the download data in bytes
     */
    protected long downloadDataBytes = 0;
    /**
     * Holds the download data in bytes for progress
     */
    protected long downloadBytesProgress = 0;
    /**
     * Holds the download time taken 
     */
    protected long downloadTimeTaken = 0;
    /**
     * Holds the download time taken for progress
     */
    protected long downloadTimeProgress = 0;
    /**
     * Holds the upload data in bytes
     */
    protected long uploadDataBytes = 0;
    /**
     * Holds the upload time taken
     */
    protected long uploadTimeTaken = 0;

    /**
     * Stays FAIR until the full test completes its upload phase and the evaluator sets it.
     */
    protected QualityLevel quality = QualityLevel.FAIR;

    public enum QualityLevel {
        FAIR, GOOD, VERY_GOOD, EXCELLENT
    }

    /**
     * Creates the statistics with the given initial state
     * @param content The initial state
     */
    SpeedTestStats(String content) {
        super(content);
        averageDownloadRate = 0;
        uploadRate = 0;
        downloadRate = 0;
        averageUploadRate = 0;
        uploadProgress = 0;
        downloadProgress = 0;
        downloadDataBytes = 0;
        downloadTimeTaken = 0;
        uploadDataBytes = 0;
        uploadTimeTaken = 0;
    }

    @Override
    public int compareTo(SpeedTestStats other) {
        int c = 0;
        if (!this.equals(other)) {
            if (this.averageRttTime < other.averageRttTime) {
                c = -1;
            } else if (this.averageRttTime > other.averageRttTime) {
                c = 1;
            }
        }
        return c;
    }

    /**
     * This method is used to get the average download rate
     * @return averageDownloadRate
     */
    public double getAverageDownloadRate() {
        return averageDownloadRate*8;
    }

    /**
     * This method is used to get the average upload rate
     * @return uploadRate
     */
    public double getAverageUploadRate() {
        return uploadRate*8;
    }

    /**
     * This method is used to get the download data bytes
     * @return downloadDataBytes
     */
    public long getDownloadDataBytes() {
        return downloadDataBytes;
    }
    
    public int getDownloadProgress() {
        return downloadProgress;
    }

    /**
     * This method is ued to get the download rate
     * @return downloadRate
     */
    public double getDownloadRate() {
        return downloadRate*8;
    }

    /**
     * This method is ued to get the download time taken
     * @return downloadTimeTaken
     */
    public long getDownloadTimeTaken() {
        return TimeUnit.NANOSECONDS.toMillis(downloadTimeTaken);
    }

    /**
     * This method is used to get the latency server information
     * @return latency server
     */
    @Override
    public URL getLatencyServer() {
        return latencyServer;
    }

    /**
     * This method is used to get the state information
     * @return state
     */
    @Override
    public String getState() {
        return state;
    }

    /**
     * This method is used to get the upload date in bytes
     * @return uploadDataBytes
     */
    public long getUploadDataBytes() {
        return uploadDataBytes;
    }
    
    public int getUploadProgress() {
        return uploadProgress;
    }

    /**
     * This method is used to get the upload rate
     * @return averageUploadRate
     */
    public double getUploadRate() {
        return averageUploadRate*8;
    }

    /**
     * This method is used to get the upload time taken
     * @return uploadTimeTaken
     */
    public long getUploadTimeTaken() {
        return TimeUnit.NANOSECONDS.toMillis(uploadTimeTaken);
    }

    @Override
    public String toString() {
        String headerStr = "";
        String bodyStr = "";
        try {
            String header = "--- ";
            String server = "";
            if (latencyServer != null) {
                server = StringUtil2.null2Empty(latencyServer.getHost());
            }

            headerStr = header + server + " statistics --- "
                    + Integer.toString(packetsSent) + " packets transmitted, "
                    + Integer.toString(packetsReceived) + " packets received, "
                    + Integer.toString(packetLossPercentage) + "% packet loss, "
                    + "time " + Integer.toString(sampleCount) + "ms "
                    + "round-trip Time(RTT): min/avg/max "
                    + Float.toString(latency) + "/" + Float.toString(averageRttTime) + "/"+ Float.toString(jitter);
            // Rates and data amounts are multiplied by 8, so both are printed in bits.
            bodyStr = " download/upload rate: " + Double.toString(averageDownloadRate*8)
                    + "/" + Double.toString(uploadRate*8) + " download/upload data"
                    + Long.toString(downloadDataBytes*8) + "/" + Long.toString(uploadDataBytes*8);
        } catch (Exception e) {
            if(e != null)
                OmLogger.error(TAG, "Exception: ", e.getMessage());
        }
        // On an exception, whatever was built before it is returned, which may be empty.
        return headerStr + bodyStr;
    }
}
