package com.sollevel.conn.events;

import com.sollevel.activation.ConnectionSource;
import com.sollevel.conn.ConnectionRecord;
import com.sollevel.conn.Credentials;
import com.sollevel.conn.result.CredentialsResult;

/**
 * Event sent by the UI to the connection controller to signal that user wants to
 * connect to a network
 */
public class ConnectRequestEvent extends ConnectivityEvent {

    /**
     * Credentials travel in the payload together with the connection record rather than with a
     * WifiNetwork.
     */
    public ConnectRequestEvent(ConnectionSource connSrc, ConnectionRecord connRec, Credentials creds) {
        super("ConnectRequestEvent");
        payload = new CredentialsResult(connSrc, connRec, creds);
    }
}
