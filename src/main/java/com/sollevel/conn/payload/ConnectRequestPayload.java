package com.sollevel.conn.payload;

import com.sollevel.conn.Credentials;

/**
 * Payload of a connect request: the network, the mode and the credentials to connect with.
 * Implemented by conn.result.CredentialsResult.
 */
public interface ConnectRequestPayload extends NetworkPayload
{
    Credentials getCredentials();
}
