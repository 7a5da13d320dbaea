/*
 * Outcome passed to StatusCallback.onServiceStatus after a service status check.
 */
package com.sollevel.conn.util.inflight;

public enum ServiceStatus {
    SUCCESS,
    FAILURE,
    UNKNOWN
}
