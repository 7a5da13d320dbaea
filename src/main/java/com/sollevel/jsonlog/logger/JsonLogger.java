package com.sollevel.jsonlog.logger;

import com.sollevel.jsonlog.connection.ConnectionLog;

/**
 * The authenticators' name for the connection JSON log: JsonLogger.i/e/error/logDiagInfo/
 * logDiagInfoEx are the static methods of {@link ConnectionLog}, inherited.
 */
public class JsonLogger extends ConnectionLog {
}
