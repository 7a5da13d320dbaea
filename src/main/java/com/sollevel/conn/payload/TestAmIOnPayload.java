package com.sollevel.conn.payload;

import com.sollevel.inflight.AuthServiceConfig;

/**
 * Payload of the internet check. Implemented by conn.result.AmIOnUrlResult.
 */
public interface TestAmIOnPayload extends NetworkPayload
{
    AuthServiceConfig getAuthService();
}
