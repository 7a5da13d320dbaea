package com.sollevel.conn.result;

import com.sollevel.activation.ConnectionSource;
import com.sollevel.conn.ConnectionRecord;
import com.sollevel.conn.payload.AmIOnPayload;
import com.sollevel.inflight.AuthServiceConfig;
import com.sollevel.util.AmIOnEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * Payload before and around the internet check: the auth services (inflight checks) of the
 * network, the AmIOn entries, whether this is a retry, and for a service wait the retry interval,
 * the service last checked and an extra for the status broadcast.
 */
public class AuthServicesResult extends ConnectionResult2 implements AmIOnPayload
{
    private final boolean retry;
    private boolean behindCaptivePortal;
    private int retryInterval;
    private AuthServiceConfig lastUsedAuthService;
    private Object extras;
    private List<AuthServiceConfig> authServices = new ArrayList<AuthServiceConfig>();
    private List<AmIOnEntry> amIOnEntries;

    public AuthServicesResult(ConnectionSource source, ConnectionRecord cr, boolean retry)
    {
        super(source, cr);
        this.retry = retry;
    }

    public AuthServicesResult(ConnectionSource source, ConnectionRecord cr, boolean retry,
                              int retryInterval, AuthServiceConfig lastUsedAuthService, Object extras)
    {
        this(source, cr, retry);
        this.retryInterval = retryInterval;
        this.lastUsedAuthService = lastUsedAuthService;
        this.extras = extras;
    }

    public boolean isRetry()
    {
        return retry;
    }

    public boolean isBehindCaptivePortal()
    {
        return behindCaptivePortal;
    }

    public void setBehindCaptivePortal(boolean behindCaptivePortal)
    {
        this.behindCaptivePortal = behindCaptivePortal;
    }

    @Override
    public int getRetryInterval()
    {
        return retryInterval;
    }

    public AuthServiceConfig getLastUsedAuthService()
    {
        return lastUsedAuthService;
    }

    public Object getExtras()
    {
        return extras;
    }

    /**
     * Never null: an empty list when the policy has no services for the network.
     */
    public List<AuthServiceConfig> getAuthServices()
    {
        return authServices;
    }

    @Override
    public void setAuthServices(List<AuthServiceConfig> authServices)
    {
        this.authServices = (authServices != null) ? authServices : new ArrayList<AuthServiceConfig>();
    }

    public List<AmIOnEntry> getAmIOnEntries()
    {
        return amIOnEntries;
    }

    @Override
    public void setAmIOnEntries(List<AmIOnEntry> amIOnEntries)
    {
        this.amIOnEntries = amIOnEntries;
    }
}
