package com.sollevel.analytics;

import com.google.android.gms.analytics.ExceptionParser;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Describes an exception together with the name of the thread that threw it.
 * These details are bundled into the message that is sent.
 */
public class ThreadExceptionDescriber implements ExceptionParser {

    /**
     * Returns the full stack trace with causes, not just the message, so the description shows
     * where the throw came from.
     */
    private static String formatStackTrace(Throwable thrown) {
        String stackTrace;
        StringWriter errors = new StringWriter();
        PrintWriter pw = new PrintWriter(errors);
        thrown.printStackTrace(pw);
        stackTrace = errors.toString();
        pw.close();
        return stackTrace;
    }

    @Override
    public String getDescription(String threadName, Throwable thrown) {
        // Example result: "Thread: main, Exception: java.lang.NullPointerException ..." followed
        // by the trace lines.
        return String.format("Thread: %s, Exception: %s", threadName, formatStackTrace(thrown));
    }
}
