/*
 * Holds an immutable snapshot of one connection status change: every field is final and is set by
 * the single constructor, which does no validation. The progress and result subclasses only
 * forward their arguments here. The event class, not a field, is therefore what separates a
 * progress report from a result.
 */
package com.sollevel.events;

import com.sollevel.accumulator.GroupAccumulator;
import com.sollevel.activation.ConnectionSource;
import com.sollevel.activation.ConnectionStatus;
import com.sollevel.activation.NetworkType;
import com.sollevel.conn.ConnectionRecord;

/**
 * A connection status change of the connection manager, with the network, how the connection
 * was started, the status code, the accumulator and the session ids.
 */
public class OMConnectionEvent extends OMEvent {

    private final ConnectionStatus status;
    private final ConnectionRecord network;
    private final ConnectionSource connectionMode;
    /**
     * Stored as given; this class neither checks nor interprets the code.
     */
    private final int statusCode;
    private final GroupAccumulator accumulator;
    /**
     * Kept separately from baseSessionId; nothing checks either id, so either may be null.
     */
    private final String currentSessionId;
    private final String baseSessionId;
    /**
     * Untyped payload: the constructor accepts any object or null, so a receiver must check its
     * runtime type before casting.
     */
    private final Object extras;

    public OMConnectionEvent(ConnectionStatus status, ConnectionRecord network, ConnectionSource connectionMode, int statusCode, GroupAccumulator accumulator, String currentSessionId, String baseSessionId, Object extras) {
        this.status = status;
        this.network = network;
        this.connectionMode = connectionMode;
        this.statusCode = statusCode;
        this.accumulator = accumulator;
        this.currentSessionId = currentSessionId;
        this.baseSessionId = baseSessionId;
        this.extras = extras;
    }

    public ConnectionStatus getStatus() {
        return status;
    }

    /**
     * May return null; when only the type is needed, use getNetworkType(), which covers that case.
     */
    public ConnectionRecord getNetwork() {
        return network;
    }

    public ConnectionSource getConnectionMode() {
        return connectionMode;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public GroupAccumulator getAccumulator() {
        return accumulator;
    }

    public String getCurrentSessionId() {
        return currentSessionId;
    }

    public String getBaseSessionId() {
        return baseSessionId;
    }

    public Object getExtras() {
        return extras;
    }

    /**
     * The type of the network the event is about; Undefined without a network.
     */
    public NetworkType getNetworkType() {
        return network == null ? NetworkType.Undefined : network.getNetworkType();
    }
}
