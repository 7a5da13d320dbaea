/*
 * Handles the state that starts a Wi-Fi disconnect. With a NetworkDisableResult payload, onEnter
 * broadcasts DISCONNECTING, records an open-access session stop, and removes, disables or
 * disconnects the network through the Wi-Fi state machine; the WifiDisconnectedEvent for it is
 * posted from onTimeout. A WifiLinkPayload skips those steps and posts WifiDisconnectedEvent at
 * once, using the manager's connect mode.
 */
package com.sollevel.conn.states;

import com.sollevel.activation.ConnectionSource;
import com.sollevel.activation.ConnectionStatus;
import com.sollevel.conn.ConnectionManager;
import com.sollevel.conn.events.WifiDisconnectedEvent;
import com.sollevel.conn.result.NetworkDisableResult;
import com.sollevel.conn.wlan.WifiNetwork;
import com.sollevel.conn.wlan.WifiStateMachine;
import com.sollevel.conn.wlan.payload.WifiLinkPayload;
import com.sollevel.jsonlog.connection.ConnectionLog;
import com.sollevel.oaa.OpenAccessAuthenticator;
import com.sollevel.oaa.storage.SessionUtils;
import com.sollevel.statemachine.StateMachineData;

public class WifiDisconnectingState extends BaseConnectionState2
{
    public WifiDisconnectingState(ConnectionManager cm)
    {
        super("WifiDisconnectingState", cm);
    }

    @Override
    public void onEnter()
    {
        super.onEnter();
        ConnectionLog.debug(super.ownerName, getName(), " enter");

        StateMachineData payload = super.getPayload();
        // A null payload is only logged, so onEnter posts no event.
        if(payload == null)   {
            ConnectionLog.error(super.ownerName, "received null payload during disconnection start"); 
            return;
        }
        if(payload instanceof NetworkDisableResult)   {
            disconnectCurrentNetwork((NetworkDisableResult)payload);
        } else if(payload instanceof WifiLinkPayload)  {
            //get the conn source from connection manager
            ConnectionLog.info(super.ownerName, new Object[] {"received WifiLinkPayload for WifiDisconnectingState, will get connection mode from ConnMgr"});
            // The link payload carries no connection mode, so the mode comes from the connection
            // manager.
            sendWifiDisconnectedEvent(((WifiLinkPayload)payload).getWifiNetwork(), connectionManager.getConnectMode());
        } else {
            // Any other payload type is logged by class name and ignored.
            ConnectionLog.error(super.ownerName, String.format("received unknown payload %s during connection initiation",
                        payload.getClass().getSimpleName())); 
        }
    }

    /**
     * Only a NetworkDisableResult payload posts on timeout; a WifiLinkPayload already posted its
     * event in onEnter, and other types post nothing.
     */
    @Override
    public void onTimeout()
    {
        super.onTimeout();
        StateMachineData payload = super.getPayload();
        if(payload == null)   {
            ConnectionLog.error(super.ownerName, "received null payload during disconnection start"); 
            return;
        }
        if(payload instanceof NetworkDisableResult)   {
            NetworkDisableResult disResult = (NetworkDisableResult)payload;
            sendWifiDisconnectedEvent((WifiNetwork)disResult.getNetwork(), connectionManager.getConnectMode());
        }
    }
    
    /**
     * Collects a stop record with false here; if the state later times out,
     * sendWifiDisconnectedEvent collects another one with true for the same network.
     */
    private void disconnectCurrentNetwork(NetworkDisableResult disResult)
    {
        WifiStateMachine wifiSM = super.getWifiSM();
        WifiNetwork wifiNetwork = (WifiNetwork)disResult.getNetwork();
        broadcastConnectionEvent(ConnectionStatus.DISCONNECTING, wifiNetwork);
        
        if(SessionUtils.isOpenAccess(wifiNetwork.getCurrentAuthRecord())) {
            OpenAccessAuthenticator.getInstance(appContext)
                    .collectSessionStopRecord(wifiNetwork, connectionManager.getCurrentSessionId(), false);
        }

        // Config removal or disable is used only when Wi-Fi is connected or connecting and the
        // manager allows removal for this network; otherwise a plain disconnect is issued.
        if(wifiSM.isConnectedOrConnecting() && connectionManager.removeNetworkConfigAllowed(wifiNetwork)) {
            wifiSM.removeNetworkConfigOrDisable(wifiNetwork);
        } else {
            ConnectionLog.info(super.ownerName, new Object[] {"disconnecting from current network"});
            wifiSM.disconnect();
        }
        // Disabling the network is an extra step that runs after either branch whenever the result
        // asks for it.
        if(disResult.disablenetwork()) {
            wifiSM.disableNetwork(wifiNetwork);
        }
    }

    protected void sendWifiDisconnectedEvent(WifiNetwork wifiNetwork, ConnectionSource conSrc)
    {
        //collect the session stop record for open access networks
        if(SessionUtils.isOpenAccess(wifiNetwork.getCurrentAuthRecord()))   {
            OpenAccessAuthenticator.getInstance(appContext)
                    .collectSessionStopRecord(wifiNetwork, connectionManager.getCurrentSessionId(), true);
        }
        WifiDisconnectedEvent evt = new WifiDisconnectedEvent(wifiNetwork, conSrc);
        // The event carries this state's accumulator so the next state adds to the same record.
        evt.setAccumulator(accumulator);
        super.postEvent(evt);
    }
}
