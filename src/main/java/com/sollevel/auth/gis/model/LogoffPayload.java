package com.sollevel.auth.gis.model;

import com.sollevel.statemachine.StateMachineData;

/**
 * Payload of the logoff state: the gateway's logoff URL and the TLS protocols to reach it with.
 */
public class LogoffPayload extends StateMachineData
{
    private final String logoutUrl;
    private final String[] tlsProtocols;

    public LogoffPayload(String logoutUrl, String[] tlsProtocols)
    {
        this.logoutUrl = logoutUrl;
        this.tlsProtocols = tlsProtocols;
    }

    public String getLogoutUrl()
    {
        return logoutUrl;
    }

    public String[] getTLSProtocols()
    {
        return tlsProtocols;
    }
}
