/*
 * Wraps the AmIOn response, the source and the network in an AmIOnCredentialsResult, so that
 * credentials can be attached afterwards through setCredentials.
 */
package com.sollevel.conn.events;

import com.sollevel.activation.ConnectionSource;
import com.sollevel.conn.Credentials;
import com.sollevel.conn.result.AmIOnCredentialsResult;
import com.sollevel.conn.result.AmIOnResponse;
import com.sollevel.conn.wlan.WifiNetwork;

/**
 * Event sent by Application Manager when the service provider needs credentials for
 * the user.
 */
public class PreAuthEvent extends ConnectivityEvent {

    /**
     * The constructor takes the network first, but AmIOnCredentialsResult wants the response first
     * and the network last, so the arguments are reordered.
     */
    public PreAuthEvent(WifiNetwork wifiNetwork, ConnectionSource connSrc, AmIOnResponse amIOnResponse) {
        super("PreAuthEvent");
        this.payload = new AmIOnCredentialsResult(amIOnResponse, connSrc, wifiNetwork);
    }

    public void setCredentials(Credentials creds)
    {
        ((AmIOnCredentialsResult)payload).setCredentials(creds);
    }
}
