/*
 * Decides, after a credentials result arrives, whether the flow goes on to wait for a status
 * lookup or is treated as a walled garden. onEnter broadcasts PRE_AUTH and disables probe auth
 * records for automatic connections, then checks the credentials. An OS-initiated connection to a
 * network that needs a username and password, with credentials neither set nor supplied by the
 * API, posts a WalledGardenEvent. Every other case posts a WaitForThemisStatusEvent carrying the
 * earlier URL result.
 */
package com.sollevel.conn.states;

import com.sollevel.activation.ConnectionSource;
import com.sollevel.activation.ConnectionStatus;
import com.sollevel.conn.ConnectionManager;
import com.sollevel.conn.Credentials;
import com.sollevel.conn.events.WaitForThemisStatusEvent;
import com.sollevel.conn.events.WalledGardenEvent;
import com.sollevel.conn.result.AmIOnCredentialsResult;
import com.sollevel.conn.wlan.WifiNetwork;
import com.sollevel.jsonlog.connection.ConnectionLog;
import com.sollevel.util.CredentialUtils;

/**
 * The pre-auth state is used to wait for the retrieval of Themis status
 */
public class PreAuthState extends BaseConnectionState2
{
    public PreAuthState(ConnectionManager mgr)
    {
        super("PreAuthState", mgr);
    }

    /**
     * Builds the event with the connection mode and network, marks it as behind a captive portal,
     * and attaches this state's accumulator.
     */
    private void postWalledGarden(AmIOnCredentialsResult credentialsResult)
    {
        WalledGardenEvent walledGardenEvent= new WalledGardenEvent(credentialsResult.getConnectionMode(),
                (WifiNetwork) credentialsResult.getNetwork());
        walledGardenEvent.setAccumulator(accumulator);
        walledGardenEvent.setBehindCaptivePortal(true);

        super.postEvent(walledGardenEvent);
    }


    /**
     * check if the credentials can be used for login.
     */
    private boolean canProceedWithCredentials(ConnectionSource connectionSource,
                                              WifiNetwork wifiNetwork,
                                              Credentials credentials)
    {
        // Starts as true, so every source other than OS_CONN passes, as does any OS_CONN network
        // that needs no username and password. For example, OS_CONN with a password required,
        // credentials not set and not from the API gives false.
        boolean valid = true;

        // Only OS_CONN connections are checked for missing credentials
        if (connectionSource == ConnectionSource.OS_CONN &&
                (wifiNetwork.requiresUsernamePassword() &&
                 !CredentialUtils.areCredentialsSet(appContext, credentials) &&
                 !credentials.isCredentialsFromAPI()))
        {
            ConnectionLog.error(ownerName, "Will not proceed to Login as credentials are missing");
            valid = false;
        }
        return valid;
    }

    @Override
    public void onEnter()
    {
        super.onEnter();

        AmIOnCredentialsResult credentialsResult = (AmIOnCredentialsResult)super.getPayload();

        // A null payload logs and stops, with no broadcast and no event posted.
        if (credentialsResult == null)
        {
            ConnectionLog.error(ownerName, "received null payload - preauth failure");
            return;
        }

        WifiNetwork wifiNetwork = (WifiNetwork) credentialsResult.getNetwork();

        broadcastConnectionEvent(ConnectionStatus.PRE_AUTH, wifiNetwork);

        ConnectionSource connectionSource = credentialsResult.getConnectionMode();

        // Only AUTO_CONN changes the network here. Because this runs before the credential check,
        // the records are disabled even when the flow ends as a walled garden.
        switch (connectionSource)
        {
            case AUTO_CONN:
                wifiNetwork.disableThemisProbeAuthRecords();
                break;

            default:
                break;
        }

        if(!canProceedWithCredentials(connectionSource, wifiNetwork, credentialsResult.getCredentials()))
        {
            // Not going to login, treat the network as a walled garden
            postWalledGarden(credentialsResult);
        } 
        else 
        {
            // The URL result from the payload is passed along with the connection mode and
            // network.
            WaitForThemisStatusEvent waitForThemisStatusEvent= new WaitForThemisStatusEvent(credentialsResult.getConnectionMode(), wifiNetwork, credentialsResult.getAmIOnResult());
            waitForThemisStatusEvent.setAccumulator(accumulator);
            super.postEvent(waitForThemisStatusEvent);
        }
    }
}
