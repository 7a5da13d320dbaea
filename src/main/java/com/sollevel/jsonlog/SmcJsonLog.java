package com.sollevel.jsonlog;

/**
 * The SDK's name for the connection JSON log: SmcJsonLog.info/error and
 * SmcJsonLog.ConnectionLog.* are the static methods of
 * {@link com.sollevel.jsonlog.connection.ConnectionLog}, inherited.
 */
public class SmcJsonLog extends com.sollevel.jsonlog.connection.ConnectionLog {

    public static class ConnectionLog extends com.sollevel.jsonlog.connection.ConnectionLog {
    }
}
