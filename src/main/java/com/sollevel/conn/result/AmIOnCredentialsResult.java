/*
 * Carries the pre-auth step's payload: the AmIOn answer is fixed at construction, while the login
 * credentials start null and are filled in later through setCredentials from the PreAuthPayload
 * interface.
 */
package com.sollevel.conn.result;

import com.sollevel.activation.ConnectionSource;
import com.sollevel.conn.Credentials;
import com.sollevel.conn.payload.PreAuthPayload;
import com.sollevel.conn.wlan.WifiNetwork;

/**
 * Payload of the pre-auth step: the portal's AmIOn answer and the credentials for the login.
 */
public class AmIOnCredentialsResult extends ConnectionResult2 implements PreAuthPayload
{
    private final AmIOnResponse amIOnResult;
    /**
     * Not final and not set by the constructor, so getCredentials returns null until
     * setCredentials runs.
     */
    private Credentials credentials;

    public AmIOnCredentialsResult(AmIOnResponse amIOnResponse, ConnectionSource source, WifiNetwork network)
    {
        super(source, network);
        this.amIOnResult = amIOnResponse;
    }

    public AmIOnResponse getAmIOnResult()
    {
        return amIOnResult;
    }

    public Credentials getCredentials()
    {
        return credentials;
    }

    @Override
    public void setCredentials(Credentials credentials)
    {
        this.credentials = credentials;
    }
}
