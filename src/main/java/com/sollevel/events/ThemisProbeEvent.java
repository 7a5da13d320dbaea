/*
 * Reports one network's connection status during a Themis probe, together with its
 * ConnectionSource. All three values are fixed at construction and returned as given. Unlike
 * OMThemisProbeEvent, it has no stage and no accumulator.
 */
package com.sollevel.events;

import com.sollevel.activation.ConnectionSource;
import com.sollevel.activation.ConnectionStatus;
import com.sollevel.conn.ConnectionRecord;

/**
 * Connection status of a network during a Themis probe.
 */
public class ThemisProbeEvent extends OMEvent {

    private final ConnectionStatus status;
    private final ConnectionRecord network;
    private final ConnectionSource connectionMode;

    public ThemisProbeEvent(ConnectionStatus status, ConnectionRecord network, ConnectionSource connectionMode) {
        this.status = status;
        this.network = network;
        this.connectionMode = connectionMode;
    }

    public ConnectionStatus getStatus() {
        return status;
    }

    public ConnectionRecord getNetwork() {
        return network;
    }

    public ConnectionSource getConnectionMode() {
        return connectionMode;
    }
}
