/*
 * Carries a start or stop recording command together with the Wi-Fi networks it was decided on,
 * the two session ids and a no-connect reason code, all fixed at construction.
 */
package com.sollevel.events;

import com.sollevel.conn.wlan.WifiNetwork;
import com.sollevel.demeter.RecordCommand;
import java.util.List;

/**
 * A perceptron decision to start or stop recording, with the networks it is based on.
 */
public class OMDemeterPerceptronEvent extends OMEvent {

    private final RecordCommand eventType;
    /**
     * Stored by reference and returned as the same object, so any change the sender makes to the
     * list after posting is seen by every receiver.
     */
    private final List<WifiNetwork> wifiNetworkList;
    private final double frequency;
    private final String currentSessionId;
    private final String baseSessionId;
    /**
     * A plain int code stored without checks; its values are defined outside this class.
     */
    private final int noConnectReason;

    public OMDemeterPerceptronEvent(RecordCommand eventType, List<WifiNetwork> wifiNetworkList, double frequency, String currentSessionId, String baseSessionId, int noConnectReason) {
        this.eventType = eventType;
        this.wifiNetworkList = wifiNetworkList;
        this.frequency = frequency;
        this.currentSessionId = currentSessionId;
        this.baseSessionId = baseSessionId;
        this.noConnectReason = noConnectReason;
    }

    public RecordCommand getEventType() {
        return eventType;
    }

    public List<WifiNetwork> getWifiNetworkList() {
        return wifiNetworkList;
    }

    public String getCurrentSessionId() {
        return currentSessionId;
    }

    public String getBaseSessionId() {
        return baseSessionId;
    }

    public int getNoConnectReason() {
        return noConnectReason;
    }
}
