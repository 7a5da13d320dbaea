package com.sollevel.conn.result;

import com.sollevel.activation.ConnectionSource;
import com.sollevel.conn.ConnectionRecord;
import com.sollevel.conn.Credentials;
import com.sollevel.conn.payload.ConnectRequestPayload;

/**
 * Payload of a connect request: the network to connect to and its credentials.
 */
public class CredentialsResult extends ConnectionResult2 implements ConnectRequestPayload
{
    private final Credentials credentials;

    public CredentialsResult(ConnectionSource source, ConnectionRecord cr, Credentials creds)
    {
        super(source, cr);
        this.credentials = creds;
    }

    @Override
    public Credentials getCredentials()
    {
        return credentials;
    }
}
