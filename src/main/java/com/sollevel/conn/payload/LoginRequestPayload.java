package com.sollevel.conn.payload;

import com.sollevel.conn.Credentials;

/**
 * Payload of a login request. Implemented by conn.result.AuthDetailResult.
 */
public interface LoginRequestPayload extends NetworkPayload
{
    Credentials getCredentials();

    void setCredentials(Credentials credentials);
}
