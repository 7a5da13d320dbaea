package com.sollevel.events;

import com.sollevel.activation.ConnectionState;

/**
 * Internet connectivity of a network type ("wifi", "mobile") changed, as seen by the OS or by
 * the app's own checks.
 */
public class OMConnectivityEvent extends OMEvent {

    private final ConnectionState connectionState;
    private final String networkType;
    private final Source source;

    public OMConnectivityEvent(ConnectionState connectionState, String networkType, Source source) {
        this.connectionState = connectionState;
        this.networkType = networkType;
        this.source = source;
    }

    public OMConnectivityEvent(ConnectionState connectionState, String networkType) {
        this(connectionState, networkType, Source.APP);
    }

    public ConnectionState getConnectionState() {
        return connectionState;
    }

    public String getNetworkType() {
        return networkType;
    }

    public Source getSource() {
        return source;
    }

    public enum Source {
        OS,
        APP
    }
}
