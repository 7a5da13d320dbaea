/*
 * Reports an Mds disconnect by broadcasting DISCONNECTED and posting a DisconnectDoneEvent for the
 * payload's network.
 */
package com.sollevel.conn.states;

import com.sollevel.conn.ConnectionManager;
import com.sollevel.conn.events.DisconnectDoneEvent;
import com.sollevel.conn.mds.MdsNetworkInfo;
import com.sollevel.conn.mds.connection.MdsConnection;
import com.sollevel.activation.ConnectionStatus;

public class MdsDisconnectedState extends BaseConnectionState2
{
    public MdsDisconnectedState(ConnectionManager cm)
    {
        super("MdsDisconnectedState", cm);
    }


    @Override
    public void onEnter()
    {
        super.onEnter();

        MdsConnection pl = (MdsConnection) getPayload();
        
        MdsNetworkInfo mdsNetworkInfo = null; 
        if(pl != null )
        	mdsNetworkInfo = (MdsNetworkInfo) pl.getNetwork(); 

        super.broadcastConnectionEvent(ConnectionStatus.DISCONNECTED, mdsNetworkInfo);
        // With no payload, both the connection mode and the network are null, and the event is
        // still posted.
        DisconnectDoneEvent ev = new DisconnectDoneEvent(pl != null ? pl.getConnectionMode() : null ,mdsNetworkInfo);
        super.postEvent(ev);
      
    }
}
