/*
 * Result of the architecture check, reported to StatusCallback.onArchitectureStatus.
 */
package com.sollevel.conn.util.inflight;

public enum ArchitectureStatus {
    NEW,
    OLD
}
