package de.blinkt.openvpn.core;

import java.util.ArrayList;
import java.util.LinkedList;

/**
 * Stand-in for VpnStatus of the OpenVPN client library (de.blinkt.openvpn, not served on Maven
 * Central). Only the members the app calls: the library's log buffer and its log listeners. This
 * build has no VPN engine, so nothing writes to the buffer.
 */
public class VpnStatus {
    private static final LinkedList<LogItem> logbuffer = new LinkedList<LogItem>();
    private static final ArrayList<LogListener> logListeners = new ArrayList<LogListener>();

    public interface LogListener {
        void newLog(LogItem logItem);
    }

    public static synchronized LogItem[] getlogbuffer() {
        return logbuffer.toArray(new LogItem[logbuffer.size()]);
    }

    public static synchronized void addLogListener(LogListener listener) {
        logListeners.add(listener);
    }
}
