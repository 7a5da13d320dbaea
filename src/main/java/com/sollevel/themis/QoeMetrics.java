package com.sollevel.themis;

import com.sollevel.util.StringUtil2;
import com.sollevel.util.OmLogger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class contains the QoE info of a Themis response.
 */
public class QoeMetrics {

    private long uploadSpeed;
    private long downloadSpeed;
    private int latency;
    private int packetLoss;

    /**
     *
     * @param qoeMetrics the metrics to serialize
     * @return the JSON object, or null on failure
     */
    public static JSONObject getResponseJsonObject(QoeMetrics qoeMetrics) {
        // Uses the short keys "up", "ds", "l" and "pl", the same keys loadJsonObject reads. A null
        // input gives null.
        JSONObject jsonObject = null;

        if (qoeMetrics != null) {
            try {
                JSONObject metricsObject = new JSONObject();
                metricsObject.put("up", qoeMetrics.getUploadSpeed());
                metricsObject.put("ds", qoeMetrics.getDownloadSpeed());
                metricsObject.put("l", qoeMetrics.getLatency());
                metricsObject.put("pl", qoeMetrics.getPacketLoss());
                jsonObject = metricsObject;
            } catch (JSONException je) {
                OmLogger.error("OM.QoE", "Exception occurred : ", je);
            }
        }
        return jsonObject;
    }

    /**
     *
     * @param qoeMetrics the metrics to serialize
     * @return the JSON string, or an empty string on failure
     */
    public static String getResponseJsonString(QoeMetrics qoeMetrics) {
        JSONObject jsonObject = getResponseJsonObject(qoeMetrics);
        // Callers get "" rather than null when the metrics are null or serialization failed.
        return (jsonObject != null) ? jsonObject.toString() : "";
    }

    /**
     *
     * @param jsonObject json object whose keys and values are loaded into the QoeMetrics object data members
     * @return QoeMetrics
     */
    public static QoeMetrics loadJsonObject(JSONObject jsonObject) {
        QoeMetrics qoeMetrics = null;

        if (jsonObject != null) {
            // An object with no keys gives null rather than all-zero metrics.
            if (jsonObject.names() != null && jsonObject.names().length() != 0) {
                qoeMetrics = new QoeMetrics();

                try {
                    
                    // isNull is true both for a missing key and for a JSON null, so either one
                    // leaves the field at 0.
                    if (!jsonObject.isNull("up")) {
                        qoeMetrics.setUploadSpeed(jsonObject.getLong("up"));
                    }
                    if (!jsonObject.isNull("ds")) {
                        qoeMetrics.setDownloadSpeed(jsonObject.getLong("ds"));
                    }
                    if (!jsonObject.isNull("l")) {
                        qoeMetrics.setLatency(jsonObject.getInt("l"));
                    }
                    if (!jsonObject.isNull("pl")) {
                        qoeMetrics.setPacketLoss(jsonObject.getInt("pl"));
                    }

                } catch (JSONException je) {
                    OmLogger.error("OM.QoE", "Exception occurred : ", je);
                    // A value of the wrong type discards the whole object rather than returning it
                    // partly filled.
                    qoeMetrics = null;
                }
            } else {
                OmLogger.info("OM.QoE", new Object[] { "QoE json object is empty, returning null." });
            }
        }

        return qoeMetrics;
    }

    /**
     *
     * @param jsonQoeMetrics json string representing keys and values to QoeMetrics object data members
     * @return QoeMetrics
     */
    public static QoeMetrics parseJson(String jsonQoeMetrics) {
        QoeMetrics qoeMetrics = null;

        // Null or empty input gives null without parsing, and malformed JSON is logged and also
        // gives null.
        if (!StringUtil2.isNullOrEmpty(jsonQoeMetrics)) {

            try {
                qoeMetrics = loadJsonObject(new JSONObject(jsonQoeMetrics));
            } catch (Exception e) {
                OmLogger.error("OM.QoE", "Exception occurred : ", e);
            }
        }

        return qoeMetrics;
    }

    /**
     *
     * @return the download speed
     */
    public long getDownloadSpeed() {
        return downloadSpeed;
    }

    /**
     *
     * @return the latency
     */
    public int getLatency() {
        return latency;
    }

    /**
     *
     * @return the packet loss
     */
    public int getPacketLoss() {
        return packetLoss;
    }

    /**
     *
     * @return the upload speed
     */
    public long getUploadSpeed() {
        return uploadSpeed;
    }

    /**
     *
     * @param downloadSpeed the download speed to set
     */
    public void setDownloadSpeed(long downloadSpeed) {
        this.downloadSpeed = downloadSpeed;
    }

    /**
     *
     * @param latency the latency to set
     */
    public void setLatency(int latency) {
        this.latency = latency;
    }

    /**
     *
     * @param packetLoss the packet loss to set
     */
    public void setPacketLoss(int packetLoss) {
        this.packetLoss = packetLoss;
    }

    /**
     *
     * @param uploadSpeed the upload speed to set
     */
    public void setUploadSpeed(long uploadSpeed) {
        this.uploadSpeed = uploadSpeed;
    }

}
