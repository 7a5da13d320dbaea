/*
 * Handles the state entered once a Wi-Fi network is connected. onEnter passes the
 * ConnectionStatusEvent payload to processConnected, which uploads failed open-access session
 * records, may request open-access authentication, and stores status 1 and end times in the
 * accumulators. It then broadcasts the connected status and result, a POI update and an ONLINE
 * connectivity event, and records a PROMOTE switch.
 */
package com.sollevel.conn.states;

import com.sollevel.accumulator.GroupAccumulator;
import com.sollevel.accumulator.LeafAccumulator;
import com.sollevel.activation.AuthMethod;
import com.sollevel.activation.ConnectionStatus;
import com.sollevel.activation.ConnectionState;
import com.sollevel.bus.EventCenter;
import com.sollevel.conn.ConnectionManager;
import com.sollevel.conn.result.ConnectionStatusEvent;
import com.sollevel.conn.wlan.WifiNetwork;
import com.sollevel.events.OMConnectivityEvent;
import com.sollevel.jsonlog.connection.ConnectionLog;
import com.sollevel.oaa.OpenAccessAuthenticator;
import com.sollevel.oaa.storage.SessionUtils;
import com.sollevel.util.DateUtil;

public class WifiConnectedState extends BaseConnectionState2
{
    public WifiConnectedState(ConnectionManager cm)
    {
        super("WifiConnectedState", cm);
    }

    @Override
    public void onEnter()
    {
        super.onEnter();
        ConnectionStatusEvent statusEvent = (ConnectionStatusEvent) super.getPayload();
        // A null payload is logged and nothing else happens: no status is stored and nothing is
        // broadcast.
        if(statusEvent == null) {
            ConnectionLog.error(super.ownerName,
                    "received null payload in wificonnected state");
            return;
        }
        processConnected(statusEvent);
    }

    protected void processConnected(ConnectionStatusEvent statusEvent)
    {
        WifiNetwork wifiNetwork = (WifiNetwork)statusEvent.getNetwork();
        int errCode = statusEvent.getConnectionStatusCode();

        // Pending failed session records are uploaded on every connect, before the auth request
        // below.
        OpenAccessAuthenticator.getInstance(appContext).uploadFailedSessionRecords();
        //request open access authentication for open networks
        if (errCode != 14407 &&
            errCode != 23000 &&
                SessionUtils.isOpenAccess(wifiNetwork.getCurrentAuthRecord())) {
            // Sent only when the code is neither 14407 nor 23000, the codes AmIOnFailedState gives
            // its own connected events, and the current auth record is open access.
            OpenAccessAuthenticator.getInstance(appContext).performAuthRequest(wifiNetwork, connectionManager.getCurrentSessionId());
        }

        // Code 21050 also marks the X8021 group under Authentication with status 1 and end times;
        // if either group is missing, this step is skipped.
        if (errCode == 21050) {
            GroupAccumulator connFlowAccum = super.getAccumulator().getAccumulator("Authentication");
            if (connFlowAccum != null) {
                connFlowAccum = connFlowAccum.getAccumulator(AuthMethod.X8021.toString());
                if (connFlowAccum != null) {
                    super.setConnectionStatus(connFlowAccum, 1, errCode);
                    LeafAccumulator leaf = new LeafAccumulator("ConnectionEndTime",DateUtil.getCurrentTime());
                    connFlowAccum.addLeafAccumulator(leaf);

                    //Adding new accumulator to store time in millis.
                    leaf = new LeafAccumulator("ConnectionEndTimeMillis", Long.toString(System.currentTimeMillis()));
                    connFlowAccum.addLeafAccumulator(leaf);
                }
            }
        }

        Object capabilities = statusEvent.getExtra();
        // The overall status and end times go to this state's accumulator for every code,
        // including 21050.
        super.setConnectionStatus(1, errCode);
        LeafAccumulator leaf  = new LeafAccumulator("ConnectionEndTime", DateUtil.getCurrentTime());
        super.addLeafAccumulator(leaf);

        //Adding new accumulator to store the time in millis
        leaf = new LeafAccumulator("ConnectionEndTimeMillis", Long.toString(System.currentTimeMillis()));
        super.addLeafAccumulator(leaf);

        // The capabilities extra goes only into the status broadcast; the result broadcast carries
        // the code alone.
        broadcastConnectionEvent(ConnectionStatus.CONNECTED, wifiNetwork, errCode, capabilities);
        broadcastConnectionResultEvent(ConnectionStatus.CONNECTED, wifiNetwork, errCode);

        connectionManager.broadcastPoiUpdateEvent(wifiNetwork);
        EventCenter.getInstance().broadcast(new OMConnectivityEvent(ConnectionState.ONLINE, "wifi"));
        recordConnectionEvent(wifiNetwork, ConnectionManager.SwitchMode.PROMOTE);
    }
}
