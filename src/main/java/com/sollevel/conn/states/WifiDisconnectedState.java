/*
 * Handles the state entered when Wi-Fi is disconnected. It collects an open-access session stop
 * record and resets the network's auth record iteration. It then broadcasts DISCONNECTED on the
 * status, connectivity and result channels and posts a DisconnectDoneEvent with the manager's
 * connect mode.
 */
package com.sollevel.conn.states;

import com.sollevel.activation.ConnectionStatus;
import com.sollevel.activation.ConnectionState;
import com.sollevel.bus.EventCenter;
import com.sollevel.conn.ConnectionManager;
import com.sollevel.conn.events.DisconnectDoneEvent;
import com.sollevel.conn.result.NetworkDisableResult;
import com.sollevel.conn.wlan.WifiNetwork;
import com.sollevel.events.OMConnectivityEvent;
import com.sollevel.jsonlog.connection.ConnectionLog;
import com.sollevel.oaa.OpenAccessAuthenticator;
import com.sollevel.oaa.storage.SessionUtils;

public class WifiDisconnectedState extends BaseConnectionState2
{
    public WifiDisconnectedState(ConnectionManager cm)
    {
        super("WifiDisconnectedState", cm);
    }

    @Override
    public void onEnter()
    {
        super.onEnter();
        ConnectionLog.debug(super.ownerName, getName(), " enter");

        NetworkDisableResult result = (NetworkDisableResult)getPayload();
        // Even with no payload, a DisconnectDoneEvent is posted with a null network, so the
        // disconnect flow still gets its done event.
        if(result == null)   {
            ConnectionLog.error(super.ownerName, "received null payload instance during wifi disconnected state");
            //Post DisconnectDoneEvent, intentionally not passing the network.
            super.postEvent(new DisconnectDoneEvent(connectionManager.getConnectMode(), null));
            return;
        }

        //collect the session stop record for open access networks
        WifiNetwork wifiNetwork =  (WifiNetwork)result.getNetwork();
        // The final argument here is true; WifiDisconnectingState passes false when it starts a
        // disconnect.
        if (SessionUtils.isOpenAccess(wifiNetwork.getCurrentAuthRecord())) {
            OpenAccessAuthenticator.getInstance(appContext)
                    .collectSessionStopRecord(wifiNetwork, connectionManager.getCurrentSessionId(), true);
        }

        processDisconnected(result);
    }

    protected void processDisconnected(NetworkDisableResult result)
    {
        WifiNetwork wifiNetwork = (WifiNetwork)result.getNetwork();

        wifiNetwork.resetAuthRecordIteration();
        broadcastConnectionEvent(ConnectionStatus.DISCONNECTED, wifiNetwork);

        EventCenter.getInstance().broadcast(new OMConnectivityEvent(ConnectionState.DISCONNECTED, "wifi"));

        // The result broadcast always carries code 0 for a disconnect.
        broadcastConnectionResultEvent(ConnectionStatus.DISCONNECTED, wifiNetwork, 0) ;
        // DisconnectDoneEvent is posted last, after every broadcast has gone out.
        super.postEvent(new DisconnectDoneEvent(connectionManager.getConnectMode(), wifiNetwork));
    }
}
