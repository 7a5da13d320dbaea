/*
 * Carries the internet-check payload: the AmIOn entries to test and the retry flag are fixed at
 * construction, while the timeout, auth service, auto-redirect flag and non-portal vicinity are
 * mutable fields set afterwards through setters. Until a setter runs, each of those holds its Java
 * default: null, false or 0.0.
 */
package com.sollevel.conn.result;

import com.sollevel.activation.ConnectionSource;
import com.sollevel.conn.payload.TestAmIOnPayload;
import com.sollevel.conn.wlan.WifiNetwork;
import com.sollevel.inflight.AuthServiceConfig;
import com.sollevel.policy.TimeoutPolicy;
import com.sollevel.util.AmIOnEntry;

import java.util.List;

/**
 * Payload of the internet check: the AmIOn URLs to test, whether it is a retry, and the policy
 * values ConnectionManager attaches (timeout, auto-redirect, auth service, non-portal vicinity).
 */
public class AmIOnUrlResult extends ConnectionResult2 implements TestAmIOnPayload
{
    private final List<AmIOnEntry> amIOnUrlList;
    private final boolean retry;
    /**
     * Null until setTimeout is called, so a reader must handle a check that has no policy timeout
     * attached.
     */
    private TimeoutPolicy.Timeout timeout;
    private AuthServiceConfig authService;
    private boolean autoRedirectEnabled;
    /**
     * Stays 0.0 when setNonPortalVicinity is never called.
     */
    private double nonPortalVicinity;

    public AmIOnUrlResult(List<AmIOnEntry> amIOnUrlList, ConnectionSource source, WifiNetwork network, boolean retry)
    {
        super(source, network);
        this.amIOnUrlList = amIOnUrlList;
        this.retry = retry;
    }

    public List<AmIOnEntry> getAmIOnUrlList()
    {
        return amIOnUrlList;
    }

    public boolean isRetry()
    {
        return retry;
    }

    public TimeoutPolicy.Timeout getTimeout()
    {
        return timeout;
    }

    public void setTimeout(TimeoutPolicy.Timeout timeout)
    {
        this.timeout = timeout;
    }

    /**
     * Satisfies TestAmIOnPayload, so code holding only that interface sees whatever setAuthService
     * last stored, or null.
     */
    @Override
    public AuthServiceConfig getAuthService()
    {
        return authService;
    }

    public void setAuthService(AuthServiceConfig authService)
    {
        this.authService = authService;
    }

    public boolean isAutoRedirectEnabled()
    {
        return autoRedirectEnabled;
    }

    public void setAutoRedirectEnabled(boolean autoRedirectEnabled)
    {
        this.autoRedirectEnabled = autoRedirectEnabled;
    }

    public double getNonPortalVicinity()
    {
        return nonPortalVicinity;
    }

    public void setNonPortalVicinity(double nonPortalVicinity)
    {
        this.nonPortalVicinity = nonPortalVicinity;
    }
}
