/*
 * Gives a connection status change a distinct type for the outcome of an attempt; every argument
 * goes unchanged to the parent, so the getters and null handling are those of the base event.
 */
package com.sollevel.events;

import com.sollevel.accumulator.GroupAccumulator;
import com.sollevel.activation.ConnectionSource;
import com.sollevel.activation.ConnectionStatus;
import com.sollevel.conn.ConnectionRecord;

/**
 * Result of a connection attempt.
 */
public class OMConnectionResultEvent extends OMConnectionEvent {

    public OMConnectionResultEvent(ConnectionStatus status, ConnectionRecord network, ConnectionSource connectionMode, int statusCode,
            GroupAccumulator accumulator, String currentSessionId, String baseSessionId, Object extras) {
        super(status, network, connectionMode, statusCode, accumulator, currentSessionId, baseSessionId, extras);
    }
}
