package com.sollevel.auth.flt1;

import com.sollevel.auth.AuthResult;
import com.sollevel.inflight.AuthServiceConfig;

/**
 * Input of an in-flight device activation: the activate-device API and the activation-state API of the
 * in-flight auth service.
 */
public class FLT1LoginRequest extends AuthResult
{
    private final AuthServiceConfig.Api activateApi;
    private final AuthServiceConfig.Api checkApi;

    public FLT1LoginRequest(AuthServiceConfig.Api activateApi, AuthServiceConfig.Api checkApi)
    {
        this.activateApi = activateApi;
        this.checkApi = checkApi;
    }

    public AuthServiceConfig.Api getActivateApi()
    {
        return activateApi;
    }

    public AuthServiceConfig.Api getCheckApi()
    {
        return checkApi;
    }
}
