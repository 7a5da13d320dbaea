package com.sollevel.conn.payload;

import com.sollevel.inflight.AuthServiceConfig;
import com.sollevel.util.AmIOnEntry;

import java.util.List;

/**
 * Payload before the internet check: the auth services to check and the AmIOn entries.
 * Implemented by conn.result.AuthServicesResult.
 */
public interface AmIOnPayload extends NetworkPayload
{
    void setAuthServices(List<AuthServiceConfig> authServices);

    void setAmIOnEntries(List<AmIOnEntry> amIOnEntries);

    int getRetryInterval();
}
