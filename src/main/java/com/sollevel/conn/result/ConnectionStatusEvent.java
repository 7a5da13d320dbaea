/*
 * Immutable connection event that adds a status code, an AuthMethod value, an ErrorDetail and an
 * untyped extra to the source and network held by ConnectionResult2; only the status code and
 * extra have getters here.
 */
package com.sollevel.conn.result;

import com.sollevel.conn.wlan.WifiNetwork;
import com.sollevel.activation.AuthMethod;
import com.sollevel.activation.ConnectionSource;
import com.sollevel.activation.ErrorDetail;

/**
 * Subclass of ConnectionResult2 that carries a connection status code.
 */
public class ConnectionStatusEvent extends ConnectionResult2
{
    /**
     * Set once in the constructor and kept unchanged, like the other fields.
     */
    protected final int connectionStatusCode;

    protected final AuthMethod error;
    protected final ErrorDetail detail;
    private final Object extra;

    public ConnectionStatusEvent(int connectionStatusCode, ConnectionSource source, AuthMethod error, WifiNetwork network, ErrorDetail detail, Object extra)
    {
        super(source, network);
        this.connectionStatusCode = connectionStatusCode;
        this.error = error;
        this.detail = detail;
        this.extra = extra;
    }

    public int getConnectionStatusCode()
    {
        return connectionStatusCode;
    }

    public Object getExtra()
    {
        return extra;
    }
}
