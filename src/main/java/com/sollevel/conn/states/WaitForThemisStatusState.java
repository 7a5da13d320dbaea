/*
 * Chooses the next step after association from the network's Themis status: login, captcha, or the
 * walled garden. If the status is already known on entry, the decision is made at once; otherwise
 * it waits for an OMFindThemisStatusResultEvent or for the timeout. A timeout counts as "not
 * found" and continues authentication with a snapshot of the network taken on entry. A found
 * status for a network that does not support authentication broadcasts a false-positive event and
 * posts a WalledGardenEvent marked as behind a captive portal.
 */
package com.sollevel.conn.states;

import com.sollevel.activation.AuthMethod;
import com.sollevel.bus.EventCenter;
import com.sollevel.conn.ConnectionManager;
import com.sollevel.conn.events.CaptchaLaunchEvent;
import com.sollevel.conn.events.LoginEvent;
import com.sollevel.conn.events.WalledGardenEvent;
import com.sollevel.conn.result.AuthDetailResult;
import com.sollevel.conn.wlan.WifiNetwork;
import com.sollevel.events.OMFalsePositiveEvent;
import com.sollevel.events.OMFindThemisStatusResultEvent;
import com.sollevel.jsonlog.connection.ConnectionLog;
import com.sollevel.subscriber.EventSubscriber;

/**
 * State to establish a connection with the access points whose Themis status is
 * unknown.
 *
 */
public class WaitForThemisStatusState extends BaseConnectionState2
{
	/**
	 * Subscribed only when the status is unknown at entry, but onExit always unsubscribes it.
	 */
	private ThemisStatusResultListener statusListener = new ThemisStatusResultListener();
	private WifiNetwork lastNetwork;
	
	public WaitForThemisStatusState(ConnectionManager conn)
	{
		super("WaitForThemisStatusState", conn);
	}
	
	@Override
	public void onEnter()
	{
		super.onEnter();
		AuthDetailResult payload = (AuthDetailResult) getPayload();
		WifiNetwork associatedNetwork = (WifiNetwork) payload.getNetwork();
		
		// A snapshot taken on entry, used only when the timeout fires.
		lastNetwork = associatedNetwork.clone();
		
		if(associatedNetwork.isThemisStatusKnown())
		{
			handleKnownThemisStatus(associatedNetwork);
		}
		else
		{
			EventCenter.getInstance().subscribe(OMFindThemisStatusResultEvent.class, statusListener);
		}
	}
	
	@Override
	public void onExit()
	{
		super.onExit();
		EventCenter.getInstance().unsubscribe(statusListener);
	}
	
	@Override
	public void onTimeout()
	{
		super.onTimeout();
		ConnectionLog.info(ownerName, "Timeout occurred while waiting for Themis status... Checking status with NetworkService");
		// Timeout is treated as "not found", so authentication continues with the snapshot instead
		// of waiting longer.
		onThemisStatus(lastNetwork, false);
	}
	
	private void continueAuthentication(WifiNetwork network)
	{
		AuthDetailResult result = (AuthDetailResult) getPayload();
		
		// Networks offering FLT1 get the captcha flow; all others go straight to login.
		if(hasAuthMethod(network, AuthMethod.FLT1))
		{
			ConnectionLog.info(ownerName, "Launching captcha..");
			
			CaptchaLaunchEvent event = new CaptchaLaunchEvent(network, result.getConnectionMode(), result.getAmIOnResult());
			event.setAccumulator(accumulator);
			super.postEvent(event);
		}
		else
		{	
			LoginEvent event = new LoginEvent(result.getConnectionMode(), network, result.getAmIOnResult());
			event.setAccumulator(accumulator);
			super.postEvent(event);
		}
	}
	
	private void onThemisStatus(WifiNetwork network, boolean found)
	{
		if(found)
		{
			ConnectionLog.info(ownerName, "Successfully determined Themis status... ");
			handleKnownThemisStatus(network);
		}
		else
		{
			ConnectionLog.info(ownerName, "Failed to determine Themis status... continuing, logging in...");
			continueAuthentication(network);
		}
	}
	
	private void handleKnownThemisStatus(WifiNetwork network)
	{
		AuthDetailResult result = (AuthDetailResult) getPayload();
		
		// A network that does not support authentication is treated as a false positive and sent
		// to the walled garden.
		if(!network.supportsAuthentication())
		{
			ConnectionLog.info(ownerName, "Moving to walled garden state as Themis says network is false positive.");
			
			// mark network as false positive
			// and go to walled garden
			
			EventCenter.getInstance().broadcast(new OMFalsePositiveEvent(network.ssid, network.bssid));
			WalledGardenEvent event = new WalledGardenEvent(result.getConnectionMode(), network);
			// Marked as behind a captive portal, which the walled garden state reads from its
			// payload.
			event.setBehindCaptivePortal(true);
			event.setAccumulator(accumulator);
			super.postEvent(event);
		}
		else
		{
			continueAuthentication(network);
		}
	}
	
	private class ThemisStatusResultListener extends EventSubscriber<OMFindThemisStatusResultEvent>
	{
		@Override
		public void onEvent(OMFindThemisStatusResultEvent aEvent)
		{
			// Uses the network carried by the event, not the snapshot taken on entry.
			onThemisStatus(aEvent.getNetwork(), aEvent.isThemisStatusFound());
		}
	}
}
