/*
 * Gives a connection status change a distinct type for progress reports; it adds no fields or
 * behaviour, so it differs from a result only by its class.
 */
package com.sollevel.events;

import com.sollevel.accumulator.GroupAccumulator;
import com.sollevel.activation.ConnectionSource;
import com.sollevel.activation.ConnectionStatus;
import com.sollevel.conn.ConnectionRecord;

/**
 * Connection progress as published by the network service to every part.
 */
public class OMConnectionProgressEvent extends OMConnectionEvent {

    public OMConnectionProgressEvent(ConnectionStatus status, ConnectionRecord network, ConnectionSource connectionMode, int statusCode,
            GroupAccumulator accumulator, String currentSessionId, String baseSessionId, Object extras) {
        super(status, network, connectionMode, statusCode, accumulator, currentSessionId, baseSessionId, extras);
    }
}
