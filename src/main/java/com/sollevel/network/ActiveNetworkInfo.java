package com.sollevel.network;

import com.sollevel.activation.ConnectionSource;
import com.sollevel.activation.ConnectionStatus;
import com.sollevel.conn.wlan.WifiNetwork;

/**
 * Class that represents the currently active network.
 */
public final class ActiveNetworkInfo {

    // connection mode
    private ConnectionSource connectionMode;

    // current network to connect to
    private WifiNetwork network;

    // status code of the connection
    private int statusCode;

    // other details that may be required.
    private Object extras;

    private ConnectionStatus connectionStatus;


    /**
     * Merges two networks i.e. grafts required information from one to the other.
     *
     * @param oldNetwork
     *          The old network.
     *
     * @param newNetwork
     *          the new network.
     *
     * @param connectionStatus
     *          current connectionStatus.
     */
    private void mergeNetwork(WifiNetwork oldNetwork, WifiNetwork newNetwork, ConnectionStatus connectionStatus) {
        // copy extra items from existing network
        if(newNetwork != null) {
            this.network = oldNetwork != null ? oldNetwork : newNetwork;
            this.network.copy(newNetwork);
        }
    }

    /**
     * Default constructor.
     */
    public ActiveNetworkInfo() {
    }

    /**
     * Generates a textual representation of active network.
     */
    @Override
    public String toString() {
        StringBuffer result = new StringBuffer();
        result.append("ActiveNetwork: ").append(network != null ? network.ssid : "null");
        result.append(",").append(" ConnectionMode: ").append(connectionMode.toString());
        result.append(",").append(String.format(" StatusCode: %d", statusCode));

        return result.toString();
    }

    /**
     * Gets the network.
     */
    public WifiNetwork getNetwork() {
        return network;
    }

    /**
     * Sets the network for connection.
     */
    void setNetwork(WifiNetwork network) {
        this.network = network;
    }

    /**
     * Gets the connection mode.
     */
    public ConnectionSource getConnectionMode() {
        return connectionMode;
    }

    /**
     * Use as placeholder for arbitrary extra required
     * items.
     */
    public Object getExtras() {
        return extras;
    }

    /**
     * Refreshes the active network.
     */
    void update(
            final ConnectionSource connectionMode,
            final WifiNetwork oldNetwork,
            final WifiNetwork newNetwork,
            final ConnectionStatus connectionStatus,
            final int statusCode, final Object extras) {

        mergeNetwork(oldNetwork, newNetwork, connectionStatus);

        this.connectionStatus = connectionStatus;

        this.connectionMode = connectionMode;

        this.statusCode = statusCode;

        this.extras = extras;
    }

    /**
     * Gets the status code.
     */
    public int getStatusCode() {
        return statusCode;
    }
}
