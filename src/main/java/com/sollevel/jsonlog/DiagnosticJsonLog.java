package com.sollevel.jsonlog;

/**
 * The network service's name for the network JSON log: DiagnosticJsonLog.NetworkLog.* are the
 * static methods of {@link com.sollevel.jsonlog.network.NetworkLog}, inherited.
 */
public final class DiagnosticJsonLog {

    private DiagnosticJsonLog() {
    }

    public static class NetworkLog extends com.sollevel.jsonlog.network.NetworkLog {
    }
}
