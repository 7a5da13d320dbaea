/*
 * Carries the connection history record that was just written, fixed at construction.
 */
package com.sollevel.events;

import com.sollevel.conn.ConnectionRecord;

/**
 * A connection history record was written.
 */
public class OMRecentConnectionHistoryEvent extends OMEvent {

    /**
     * Written fully qualified because the simple name ConnectionRecord in this file refers to the
     * com.sollevel.conn type.
     */
    private final com.sollevel.config.ConnectionRecord connectionRecord;

    public OMRecentConnectionHistoryEvent(com.sollevel.config.ConnectionRecord connectionRecord) {
        this.connectionRecord = connectionRecord;
    }

    public com.sollevel.config.ConnectionRecord getConnectionRecord() {
        return connectionRecord;
    }
}
