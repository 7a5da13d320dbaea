package com.sollevel.conn.result;

import com.sollevel.activation.AuthMethod;
import com.sollevel.activation.ConnectionSource;
import com.sollevel.conn.wlan.WifiNetwork;

/**
 * Payload of a logout request: the authentication method to log out of.
 */
public class AuthMethodResult extends ConnectionResult2
{
    private final AuthMethod authenticationMethod;

    public AuthMethodResult(AuthMethod authMethod, ConnectionSource source, WifiNetwork network)
    {
        super(source, network);
        this.authenticationMethod = authMethod;
    }

    public AuthMethod getAuthenticationMethod()
    {
        return authenticationMethod;
    }
}
