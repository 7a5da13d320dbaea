/*
 * Finishes a logout. It broadcasts LOGOUT_COMPLETED for the payload's network and then posts a
 * WifiDisconnectingEvent with the same network and connection mode.
 */
package com.sollevel.conn.states;

import com.sollevel.conn.ConnectionManager;
import com.sollevel.conn.events.WifiDisconnectingEvent;
import com.sollevel.conn.result.ConnectionResult2;
import com.sollevel.conn.wlan.WifiNetwork;
import com.sollevel.activation.ConnectionSource;
import com.sollevel.activation.ConnectionStatus;
import com.sollevel.jsonlog.connection.ConnectionLog;

public class LogoutDoneState extends BaseConnectionState2
{

	public LogoutDoneState(ConnectionManager cm)
	{
		super("LogoutDoneState", cm);
	}

	@Override
	public void onEnter()
	{
		super.onEnter();
		
		ConnectionResult2 pl = (ConnectionResult2) super.getPayload();
		
		//check the payload
		if(pl == null)
		{
			// Without a payload nothing is broadcast or posted, so no WifiDisconnectingEvent
			// leaves this state.
			ConnectionLog.e(ownerName, "received null ConnectivityPayload during LogoutDoneState");
			return;
		}
		
		WifiNetwork nw = (WifiNetwork) pl.getNetwork();

        // broadcast logout event
        super.broadcastConnectionEvent(ConnectionStatus.LOGOUT_COMPLETED, nw);
        processLogoutDone(pl);
	}
	
	/**
	 * This method is protected, so a subclass can change what follows the broadcast. The event it
	 * posts carries this state's accumulator.
	 */
	protected void processLogoutDone(ConnectionResult2 payload)
    {
        WifiNetwork nw = (WifiNetwork) payload.getNetwork();

        ConnectionSource connType = payload.getConnectionMode();

        WifiDisconnectingEvent ev = new WifiDisconnectingEvent(connType, nw);
        ev.setAccumulator(accumulator);
        super.postEvent(ev);
    }
}
