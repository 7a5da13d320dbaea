package de.blinkt.openvpn.core;

import java.util.ArrayList;
import java.util.LinkedList;

/**
 * Stand-in for VpnStatus of the OpenVPN client library (de.blinkt.openvpn, not served on Maven
 * Central). Only the members the app calls: the library's log buffer with its log listeners, and
 * the connection state with its state listeners. Every state update is also logged.
 */
public class VpnStatus {
    private static final int MAX_LOG = 1000;
    private static final LinkedList<LogItem> logbuffer = new LinkedList<LogItem>();
    private static final ArrayList<LogListener> logListeners = new ArrayList<LogListener>();
    private static final ArrayList<StateListener> stateListeners = new ArrayList<StateListener>();

    public interface LogListener {
        void newLog(LogItem logItem);
    }

    public interface StateListener {
        void updateState(String state, String logmessage, int localizedResId, ConnectionStatus level);
    }

    public static synchronized LogItem[] getlogbuffer() {
        return logbuffer.toArray(new LogItem[logbuffer.size()]);
    }

    public static synchronized void addLogListener(LogListener listener) {
        logListeners.add(listener);
    }

    public static synchronized void addStateListener(StateListener listener) {
        if (!stateListeners.contains(listener)) {
            stateListeners.add(listener);
        }
    }

    public static synchronized void removeStateListener(StateListener listener) {
        stateListeners.remove(listener);
    }

    public static void updateStateString(String state, String msg, int resId, ConnectionStatus level) {
        StateListener[] targets;
        synchronized (VpnStatus.class) {
            targets = stateListeners.toArray(new StateListener[stateListeners.size()]);
        }
        logInfo(state + (msg == null || msg.isEmpty() ? "" : ": " + msg));
        for (StateListener listener : targets) {
            listener.updateState(state, msg, resId, level);
        }
    }

    /** Adds a line to the log buffer (verbosity 1, info) and hands it to the log listeners. */
    static void logInfo(String message) {
        LogItem item = new LogItem(message, 1);
        LogListener[] targets;
        synchronized (VpnStatus.class) {
            logbuffer.add(item);
            if (logbuffer.size() > MAX_LOG) {
                logbuffer.removeFirst();
            }
            targets = logListeners.toArray(new LogListener[logListeners.size()]);
        }
        for (LogListener listener : targets) {
            listener.newLog(item);
        }
    }
}
