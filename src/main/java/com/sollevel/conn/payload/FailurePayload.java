package com.sollevel.conn.payload;

/**
 * Payload of a failed connection. LinkFailurePayload (link failures), LoginResultPayload (login
 * results) and PreAuthFailurePayload (pre-auth failures) tell the kinds apart.
 */
public interface FailurePayload extends NetworkPayload
{
}
