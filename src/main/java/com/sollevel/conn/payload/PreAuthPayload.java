package com.sollevel.conn.payload;

import com.sollevel.conn.Credentials;

/**
 * Payload of the pre-auth step: the AmIOn answer and the credentials. Implemented by
 * conn.result.AmIOnCredentialsResult.
 */
public interface PreAuthPayload extends NetworkPayload
{
    void setCredentials(Credentials credentials);
}
