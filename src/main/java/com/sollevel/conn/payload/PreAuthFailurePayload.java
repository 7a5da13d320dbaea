package com.sollevel.conn.payload;

/**
 * A failure found before the login started (pre-auth checks).
 */
public interface PreAuthFailurePayload extends FailurePayload
{
}
