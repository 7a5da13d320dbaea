package com.sollevel.conn.payload;

import com.sollevel.activation.AuthMethod;
import com.sollevel.inflight.AuthServiceConfig;

/**
 * Result of a login attempt. Implemented by conn.result.InflightLoginResult.
 */
public interface LoginResultPayload extends FailurePayload
{
    int getLoginResult();

    AuthMethod getAuthMethod();

    void setInflightService(AuthServiceConfig authService);
}
