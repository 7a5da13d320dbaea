/*
 * Logs network characterization events, each tagged with a transaction ID made of the log type
 * name plus a counter that is persisted through ApplicationPrefs. createInstance must run before
 * incrementCounter, which reads preferences through appContext.
 */
package com.sollevel.jsonlog.network;

import android.content.Context;
import android.util.Log;

import com.sollevel.config.ApplicationPrefs;
import com.sollevel.jsonlog.LogTypes;
import com.sollevel.util.OmLogger;

public class NetworkLog
{
    private static Context appContext;
    private static int networkCounter;

    public static void createInstance(Context context) 
    {
        appContext = context;
    }

    private static void logInternal(int priority, String message, Object... vars)
    {
        // The ID is rebuilt on every call, so entries logged after an increment carry the new
        // number. Before any increment, the counter is the int default 0.
        String transactionId = LogTypes.LogType.NETWORK_CHARACTERIZATION.toString() + networkCounter;
        String logEntry = OmLogger.getConcatenatedString(vars);
    	OmLogger.log(priority, message, transactionId, logEntry);    
    }
    
    // API for all external callers to log a network characterization event.
    public static void v(String message,Object... vars)
    {
        logInternal( Log.VERBOSE, message, OmLogger.getConcatenatedString(vars) );
    }

    public static void d(String message,Object... vars)
    {
        logInternal( Log.DEBUG, message, OmLogger.getConcatenatedString(vars) );
    }

    public static void i(String message,Object... vars)
    {
        logInternal(Log.INFO, message, OmLogger.getConcatenatedString(vars));
    }

    public static void e(String message,Object... vars)
    {
        logInternal(Log.ERROR, message, OmLogger.getConcatenatedString(vars));
    }

    // Increment the log counter used in the transaction ID for a series of
    // network log generation events.
    public static synchronized void incrementCounter()
    {
        // The counter is reloaded from preferences on each call, so the stored value is the base.
        // For example, a stored 4 becomes 5. Being synchronized stops two calls in this class from
        // reading the same stored value.
        networkCounter = ApplicationPrefs.getInstance(appContext).getNetworkLogCounter();
        networkCounter++;
        ApplicationPrefs.getInstance(appContext).addNetworkLogCounter(networkCounter);
    }
}
