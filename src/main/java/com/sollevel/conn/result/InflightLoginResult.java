package com.sollevel.conn.result;

import com.sollevel.activation.AuthMethod;
import com.sollevel.activation.ConnectionSource;
import com.sollevel.conn.payload.LoginResultPayload;
import com.sollevel.conn.wlan.WifiNetwork;
import com.sollevel.inflight.AuthServiceConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * Result of a login: the login status code, the method used, the error codes of the records that
 * failed over before it, whether the credentials came from the API, and the inflight service the
 * connection was checked against.
 */
public class InflightLoginResult extends ConnectionResult2 implements LoginResultPayload
{
    private final int loginResult;
    private final AuthMethod authMethod;
    private final List<Integer> failoverErrorList;
    private final boolean credFromApi;
    private AuthServiceConfig inflightService;

    public InflightLoginResult(int status, AuthMethod authMethod, ConnectionSource source, WifiNetwork network,
                               List<Integer> failoverErrorList, boolean credFromApi)
    {
        super(source, network);
        this.loginResult = status;
        this.authMethod = authMethod;
        this.failoverErrorList = (failoverErrorList != null) ? failoverErrorList : new ArrayList<Integer>();
        this.credFromApi = credFromApi;
    }

    @Override
    public int getLoginResult()
    {
        return loginResult;
    }

    @Override
    public AuthMethod getAuthMethod()
    {
        return authMethod;
    }

    public List<Integer> getFailoverErrorList()
    {
        return failoverErrorList;
    }

    public boolean IsCredFromApi()
    {
        return credFromApi;
    }

    public AuthServiceConfig getInflightService()
    {
        return inflightService;
    }

    @Override
    public void setInflightService(AuthServiceConfig inflightService)
    {
        this.inflightService = inflightService;
    }
}
