/*
 * Ends a probe run using the network, auth method and session ID carried in its
 * DisassociatePayload. When asked, it adds the probe end time and broadcasts the SUCCESSFUL event
 * on the current thread, before the network configuration is touched. It then marks the disconnect
 * as probe-initiated on the machine if removal is allowed, and finally posts a StopProbeEvent,
 * which the probe transition table maps back to the idle state.
 */
package com.sollevel.themis.probe.login;

import com.sollevel.accumulator.GroupAccumulator;
import com.sollevel.accumulator.LeafAccumulator;
import com.sollevel.bus.EventCenter;
import com.sollevel.conn.ConnectionManager;
import com.sollevel.conn.wlan.WifiNetwork;
import com.sollevel.events.OMThemisProbeEvent;
import com.sollevel.jsonlog.activation.ActivationLog;
import com.sollevel.statemachine.State;
import com.sollevel.statemachine.StateMachine;
import com.sollevel.themis.probe.ThemisProbeStateMachine;
import com.sollevel.themis.probe.payload.DisassociatePayload;
import com.sollevel.themis.probe.events.StopProbeEvent;

/**
 * State representing a Themis Probe Disassociate state.
 * Broadcasts a successful probe completion when requested, removes or
 * disables the probed network configuration where allowed, and posts a
 * <code>StopProbeEvent</code> to ThemisProbeStateMachine.
 * 
 */

public class DisassociateState extends State
{
	public DisassociateState(StateMachine sm)
	{
		super("DisassociateState: ", sm);
	}

	@Override
	public void onEnter()
	{
		super.onEnter();
		DisassociatePayload payLoad = (DisassociatePayload) super.getPayload();
		WifiNetwork network = payLoad.getProbingNetwork();

		if (payLoad.getIsSendThemisDone())
		{
			GroupAccumulator accum = super.getAccumulator();
			// Recorded just before the event is built, so the broadcast accumulator already holds
			// the probe end time.
			LeafAccumulator probeEndTime = new LeafAccumulator("ProbeEndTime", Long.toString(System.currentTimeMillis()));
			accum.addLeafAccumulator(probeEndTime);

			OMThemisProbeEvent themisProbeEvent = new OMThemisProbeEvent(network,
				payLoad.getAuthMethod(),
				accum,
				payLoad.getSessionId());
			themisProbeEvent.setCompletionType(OMThemisProbeEvent.CompletionType.SUCCESSFUL);
			EventCenter.getInstance().broadcastOnCurrentThread(themisProbeEvent);
		}

		ConnectionManager connMgr = ConnectionManager.getInstance(appContext);
		// The configuration is removed or disabled only when ConnectionManager allows it;
		// otherwise the network is left alone and the probe still stops.
		boolean shouldInitiateDisconnect = connMgr.removeNetworkConfigAllowed(network);
		if (shouldInitiateDisconnect)
		{
			ActivationLog.info(ownerName, baseName, "Disconnect initiated from ThemisProbeSM");
			// The flag is set before the removal, so a disconnect caused by that removal can
			// already be recognised as started by the probe.
			if (stateMachine instanceof ThemisProbeStateMachine)
			{
				((ThemisProbeStateMachine) stateMachine).setDisconnectInitiatedByProbe(true);
			}
			connMgr.getWifiSM().removeNetworkConfigOrDisable(network);
		}

		// Posted on every path, whether or not the success event was sent or the network was
		// removed.
		StopProbeEvent stopProbeAEvent = new StopProbeEvent();
		stopProbeAEvent.setAccumulator(super.getAccumulator());
		super.postEvent(stopProbeAEvent);
	}

	@Override
	public void onExit()
	{
		super.onExit();
	}
}
