package com.sollevel.jsonlog.activation;

import android.content.Context;
import android.util.Log;

import com.sollevel.config.ApplicationPrefs;
import com.sollevel.jsonlog.JsonLogCollector;
import com.sollevel.jsonlog.LogTypes;
import com.sollevel.util.AppUtil;
import com.sollevel.util.OmLogger;

/**
 * Static logger for activation events. Every entry carries the current transaction ID, which
 * incrementCounter sets and collectLog clears.
 */
public class ActivationLog
{
    private static Context appContext;
    /**
     * Null until the first incrementCounter call. Once reset it holds "" rather than null.
     */
    private static String transactionId;

    public static void createInstance(Context context) {
        appContext = context;
    }

    private static void logInternal(int priority, String message, Object... vars)
    {
        OmLogger.log(priority, message, transactionId, vars);
    }

    // API for all external callers to log an activation event.
    public static void v(String message, Object... vars)
    {
        logInternal(Log.VERBOSE, message, vars);
    }

    public static void d(String message, Object... vars)
    {
        logInternal(Log.DEBUG, message, vars);
    }

    public static void i(String message, Object... vars)
    {
        logInternal(Log.INFO, message, vars);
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
        logInternal(Log.WARN, message, vars);
    }

    public static void e(String message, Object... vars)
    {
        logInternal(Log.ERROR, message, vars);
    }

    // Returns the current transaction ID.
    public static String getTransactionId() { return transactionId; }

    /*
     * Public API to collect the activation log.
     *
     * @param String triggerLog - log string passed to the collector.
     */
    public static void collectLog(String triggerLog) 
    {
        JsonLogCollector.getInstance(appContext).collectLogs("activation", 
                                                             transactionId, // Caution, must be finalized before reset
                                                             triggerLog);
        // Runs only after the collector has been given the ID. Entries logged from here until the
        // next incrementCounter carry an empty ID.
        resetTransactionId();
    }
    
    // Increment the log counter and generate a transaction ID for a series of
    // activation log generation events.
    public static synchronized void incrementCounter()
    {
        // The read, increment and store run under the class lock, so two calls of this method
        // cannot produce the same counter.
        int activationCounter = ApplicationPrefs.getInstance(appContext).getActivationLogCounter();
        activationCounter++;
        ApplicationPrefs.getInstance(appContext).addActivationLogCounter(activationCounter);

        // For example, a stored counter of 4 becomes 5, and the ID is the ACTIVATION type's string
        // followed by 5.
        transactionId = LogTypes.LogType.ACTIVATION.toString() + activationCounter;
    }
    
    public static void resetTransactionId() { transactionId = ""; }

    public static void info(String message, Object... vars) { i(message, vars); }
    public static void error(String message, Object... vars) { e(message, vars); }
}
