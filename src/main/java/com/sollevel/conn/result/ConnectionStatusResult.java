package com.sollevel.conn.result;

import com.sollevel.activation.AuthMethod;
import com.sollevel.activation.ConnectionSource;
import com.sollevel.activation.ErrorDetail;
import com.sollevel.conn.wlan.WifiNetwork;

/**
 * Payload of the QoE check: the login status code, the authentication method and the error
 * detail of the login that preceded it.
 */
public class ConnectionStatusResult extends ConnectionResult2
{
    private final int connectionStatus;
    private final AuthMethod authMethod;
    private final ErrorDetail errorDetail;

    public ConnectionStatusResult(int status, ConnectionSource source, AuthMethod authMethod,
                                  WifiNetwork network, ErrorDetail error)
    {
        super(source, network);
        this.connectionStatus = status;
        this.authMethod = authMethod;
        this.errorDetail = error;
    }

    public int getConnectionStatus()
    {
        return connectionStatus;
    }

    public AuthMethod getAuthMethod()
    {
        return authMethod;
    }

    public ErrorDetail getErrorDetail()
    {
        return errorDetail;
    }
}
