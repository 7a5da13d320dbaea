package com.fendatro.smartconnect;

/**<p>
 * ConnectionThresholds object holds thresholds for connection quality.
 * </p>
 */
public class ConnectionThresholds {

    /**
     * All fields are final, so an instance never changes after construction.
     */
    private final int latencyThreshold;
    private final int packetLossThreshold;
    private final int downloadSpeedThreshold;
    private final int uploadSpeedThreshold;

    /**
     * Object construction with the passed thresholds.
     *
     * @param latencyThr Latency threshold.
     * @param packetLossThr Packet loss threshold.
     * @param downloadSpeedThr Download threshold.
     * @param uploadSpeedThr Upload threshold.
     */
    public ConnectionThresholds(int latencyThr, int packetLossThr, int downloadSpeedThr, int uploadSpeedThr) {
        // Values are stored as given. Negative or zero thresholds are not rejected.
        this.latencyThreshold = latencyThr;
        this.packetLossThreshold = packetLossThr;
        this.downloadSpeedThreshold = downloadSpeedThr;
        this.uploadSpeedThreshold = uploadSpeedThr;
    }

    /**
     * Get Download Speed threshold
     * @return the downloadSpeedThreshold
     */
    public int getDownloadSpeedThreshold() {
        return downloadSpeedThreshold;
    }

    /**
     * Get Latency Threshold
     * @return the latencyThreshold
     */
    public int getLatencyThreshold() {
        return latencyThreshold;
    }

    /**
     * Get Upload Speed Threshold
     * @return the uploadSpeedThreshold
     */
    public int getUploadSpeedThreshold() {
        return uploadSpeedThreshold;
    }

    /**
     * Return the string representation of the ConnectionThresholds object.
     * @return Threshold values.
     */
    @Override
    public String toString() {
        // For example, (100, 5, 2000, 500) gives "Latency:100, PacketLoss:5, DownloadSpeed:2000,
        // UploadSpeed:500".
        StringBuilder thresholdBuilder = new StringBuilder();
        thresholdBuilder.append("Latency").append(":").append(Integer.toString(latencyThreshold));
        thresholdBuilder.append(", PacketLoss").append(":").append(Integer.toString
                (packetLossThreshold));
        thresholdBuilder.append(", DownloadSpeed").append(":").append(Integer.toString
                (downloadSpeedThreshold));
        thresholdBuilder.append(", UploadSpeed").append(":").append(Integer.toString
                (uploadSpeedThreshold));
        return thresholdBuilder.toString();
    }
}
