/*
 * Handles a successful login. It broadcasts LOGIN_SUCCESS and saves login history, then either
 * hands off to a QoE check or reports the Wi-Fi connection as complete.
 */
package com.sollevel.conn.states;

import com.sollevel.conn.ConnectionManager;
import com.sollevel.conn.events.QoECheckEvent;
import com.sollevel.conn.events.WifiConnectedEvent;
import com.sollevel.conn.result.InflightLoginResult;
import com.sollevel.conn.status.ConnectionCodes;
import com.sollevel.conn.wlan.WifiNetwork;
import com.sollevel.activation.AuthMethod;
import com.sollevel.activation.ConnectionSource;
import com.sollevel.activation.ConnectionStatus;
import com.sollevel.activation.ErrorDetail;
import com.sollevel.jsonlog.connection.ConnectionLog;

public class LoginSuccessState extends BaseConnectionState2
{
	public LoginSuccessState(ConnectionManager cm)
	{
		super("LoginSuccessState", cm);
	}
	
	protected void processSuccessResult(InflightLoginResult result)
	{
		WifiNetwork nw = (WifiNetwork) result.getNetwork();
		int status = result.getLoginResult();
		ConnectionSource connSource = result.getConnectionMode();
        AuthMethod authMethod = result.getAuthMethod();
        
        // With the managed QoE flag set, only the QoECheckEvent is posted and
        // connectionManager.evaluate is not called here. Without the flag, the login is treated as
        // final at once.
        if(nw.getManagedQoEFlag())
        {
        	QoECheckEvent qoeEv = new QoECheckEvent(status, connSource, authMethod, nw, ErrorDetail.LOGIN_SUCCESS);
			qoeEv.setAccumulator(accumulator);
			super.postEvent(qoeEv);
        }
        else
        {
        	ConnectionCodes codes = new ConnectionCodes();
			// Action code 0 belongs to the direct path, where no QoE check was run.
			codes.setQoeActionCode(new Integer(0));
			connectionManager.evaluate(true);
			WifiConnectedEvent ev = new WifiConnectedEvent(status, connSource, authMethod, nw, ErrorDetail.LOGIN_SUCCESS, codes);
	        ev.setAccumulator(accumulator);
	        super.postEvent(ev);
        }
	}
	
	@Override
	public void onEnter()
	{
		super.onEnter();
		
		InflightLoginResult pl = (InflightLoginResult) super.getPayload(); 
		
		// A null payload is only logged: nothing is broadcast, saved or posted.
		if(pl == null)
		{
			ConnectionLog.e(ownerName, "received null payload instance during login success");
			return;
		}
		else
		{
			WifiNetwork nw = (WifiNetwork) pl.getNetwork();
			int reason = pl.getLoginResult();
			
			// The broadcast and the history entry come before processSuccessResult, so both happen
			// on the QoE path and on the direct path.
			broadcastConnectionEvent(ConnectionStatus.LOGIN_SUCCESS, nw, reason);
			
			saveLoginHistory(nw.getThemisLocation(), connectionManager.getLocation(),
	                nw.getAccessType(), reason, nw.getSSID());
			
	        processSuccessResult(pl);
		}
	}
}
