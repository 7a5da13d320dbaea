package com.sollevel.jsonlog.connection;

import android.content.Context;
import android.util.Log;

import com.sollevel.accumulator.GroupAccumulator;
import com.sollevel.activation.ConnectionStatus;
import com.sollevel.config.ApplicationPrefs;
import com.sollevel.jsonlog.JsonLogCollector;
import com.sollevel.jsonlog.LogTypes;
import com.sollevel.util.AppUtil;
import com.sollevel.util.OmLogger;

/**
 * Static logger for connection events. Each series of entries shares one transaction ID, from
 * incrementCounter until collectLog.
 */
public class ConnectionLog
{
    private static Context appContext;
    /**
     * Starts empty, so entries logged before the first incrementCounter carry "".
     */
    private static String transactionId = "";

    public static void createInstance(Context context) {
        appContext = context;
    }

    private static void logInternal(int priority, String message, Object... vars)
    {
        String logEntry = OmLogger.getConcatenatedString(vars);
        OmLogger.log(priority, message, transactionId, logEntry);
    }
    
    /**
     * logDiagInfo and logDiagInfoEx differ only in the flag passed here to OmLogger.logTS.
     */
    private static void logInternalTimestamped(int priority, boolean bTimestamp, String message, Object... vars)
    {
        String logEntry = OmLogger.getConcatenatedString(vars);
        OmLogger.logTS(priority, bTimestamp, message, transactionId, logEntry);
    }

    // API for all external callers to log a connection event.
    public static void v(String message, Object... vars)
    {
        logInternal(Log.VERBOSE, message, OmLogger.getConcatenatedString(vars));
    }
    
    public static void d(String message, Object... vars)
    {
        logInternal(Log.DEBUG, message, OmLogger.getConcatenatedString(vars));
    }

    public static void i(String message, Object... vars)
    {
        logInternal(Log.INFO, message, OmLogger.getConcatenatedString(vars));
    }
    
    public static void logDiagInfo(String message, Object... vars)
    {
        logInternalTimestamped(Log.INFO, false, message, OmLogger.getConcatenatedString(vars));
    }

    public static void logDiagInfoEx(String message, Object... vars)
    {
        logInternalTimestamped(Log.INFO, true, message, OmLogger.getConcatenatedString(vars));
    }

    /**
     * Logs the given events filtered at the given level.
     * @param logLevel  The level at which the events are filtered.
     * @param message   the description of the events or data to be logged.
     */
    public static void i(int logLevel, String message, Object... vars)
    {
        // Only the joined vars are filtered at logLevel. The message is passed through unchanged.
        String event = AppUtil.getLogFilteredString(OmLogger.getConcatenatedString(vars),logLevel);
        OmLogger.log(Log.INFO, message, transactionId , event, logLevel);
     }

    public static void w(String message, Object... vars)
    {
        logInternal(Log.WARN, message, OmLogger.getConcatenatedString(vars));
    }

    public static void e(String message, Object... vars)
    {
        logInternal(Log.ERROR, message, OmLogger.getConcatenatedString(vars));
    }

    // Returns the current transaction ID.
    public static String getTransactionId() { return transactionId; }

    /*
     * Public API to collect the connection log and reset the transaction ID.
     *
     * @param ConnectionStatus status - a login status marks the log as a login event
     * @param int connectionStatusCode - connection status code.
     */
    public static void collectLog(String destinationURL,
                                  String clientIPAddress,
                                  GroupAccumulator accumulator,
                                  ConnectionStatus status,
                                  int connectionStatusCode)
    {
        // Logged under the current ID, so this status line belongs to the series that is about to
        // be collected.
        i("ConnectionLog", String.format("SQM ConnectionStatusCode=%s",connectionStatusCode));
        // Only the two login statuses mark the log as a login event. Any other status, including
        // null, gives false.
        boolean bLogin = (status == ConnectionStatus.LOGIN_FAILED ||
                          status == ConnectionStatus.LOGIN_SUCCESS);

        // The collector is given a clone, not the caller's accumulator. A null accumulator throws
        // NullPointerException here, before anything is collected.
        JsonLogCollector.getInstance(appContext).collectLogs("connection",
                                                             transactionId, // Caution, must be finalized before reset
                                                             destinationURL,
                                                             clientIPAddress,
                                                             null,
                                                             accumulator.clone(),
                                                             bLogin, // login event boolean
                                                             true);

        // Cleared only after the ID has been handed to the collector. Swapping the two calls would
        // file the log under "".
        resetTransactionId();
    }

    // Increment the log counter and generate a transaction ID for a series of
    // connection log generation events.
    public static synchronized int incrementCounter()
    {
        // The read, increment and store run under the class lock, so two calls of this method
        // cannot produce the same counter.
        int connectionCounter = ApplicationPrefs.getInstance(appContext).getConnectionLogCounter();
        connectionCounter++;
        ApplicationPrefs.getInstance(appContext).addConnectionLogCounter(connectionCounter);

        // For example, a stored counter of 7 becomes 8, and the ID is the CONNECTION type's string
        // followed by 8.
        transactionId = LogTypes.LogType.CONNECTION.toString() + connectionCounter;

        return 0;
    }
    
    public static void resetTransactionId() { transactionId = ""; }

    public static void info(String message, Object... vars) { i(message, vars); }
    public static void error(String message, Object... vars) { e(message, vars); }
    public static void debug(String message, Object... vars) { d(message, vars); }
    public static void warn(String message, Object... vars) { w(message, vars); }
    public static void verbose(String message, Object... vars) { v(message, vars); }
    public static void infoFiltered(int logLevel, String message, Object... vars) { i(logLevel, message, vars); }
}
