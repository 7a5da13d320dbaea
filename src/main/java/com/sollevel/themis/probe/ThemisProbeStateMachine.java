/*
 * Runs one probe of a Wi-Fi network through idle, AmIOn check, login and disassociate states,
 * sharing the probed network, the auth method and one group accumulator that gathers timing and
 * trace data. A LINK_CONNECTED status given to postThemisProbeEvent starts a run by posting a
 * StartAmiOnEvent; after that the states post their own events, and the transition table maps each
 * event class from one state to the next. On shutdown a completion event is broadcast unless
 * onEvent has received a DisassociateEvent. Flags for probe-initiated disconnects and aborts are
 * set by states or callers and read back through the getters.
 */
package com.sollevel.themis.probe;

import android.content.Context;

import com.sollevel.accumulator.GroupAccumulator;
import com.sollevel.accumulator.LeafAccumulator;
import com.sollevel.activation.AuthMethod;
import com.sollevel.bus.EventCenter;
import com.sollevel.conn.wlan.WifiNetwork;
import com.sollevel.events.OMThemisProbeEvent;
import com.sollevel.events.ThemisProbeEvent;
import com.sollevel.statemachine.GisExitState;
import com.sollevel.statemachine.State;
import com.sollevel.statemachine.StateMachine;
import com.sollevel.statemachine.StateMachineEvent;
import com.sollevel.themis.probe.events.DisassociateEvent;
import com.sollevel.themis.probe.events.StartAmiOnEvent;
import com.sollevel.themis.probe.events.StartLoginEvent;
import com.sollevel.themis.probe.events.StopProbeEvent;
import com.sollevel.themis.probe.login.AmIOnState;
import com.sollevel.themis.probe.login.DisassociateState;
import com.sollevel.themis.probe.login.DoneState;
import com.sollevel.themis.probe.login.IdleState;
import com.sollevel.themis.probe.login.LoggingInState;

/**
 * State machine that runs a Themis probe: AmIOn check, login and
 * disassociation from the probed network.
 */

public class ThemisProbeStateMachine extends StateMachine
{
	private DisassociateState disassociateState;
	private GisExitState connectedState;
	private LoggingInState loginState;
	private DoneState doneState;
	private IdleState idleState;
	private AmIOnState amIOnState;
	/**
	 * Starts true and is cleared by handleDisassociate, so once a DisassociateEvent arrives,
	 * shutdown no longer broadcasts an ABORTED or FAILED result.
	 */
	private boolean sendCompletionEvent = true;
	private boolean disconnectInitiatedByProbe;
	private boolean themisProbeAborted;
	private WifiNetwork probingNetwork = null;
	private GroupAccumulator accumulator;
	private AuthMethod authMethod;

	public ThemisProbeStateMachine(Context context, WifiNetwork probingNetwork, GroupAccumulator accumulator, AuthMethod authMethod)
	{
		super(context, "ThemisProbeSM", "OM.ThemisProbeSM");
		this.probingNetwork = probingNetwork;
		this.themisProbeAborted = false;
		this.accumulator = accumulator;
		this.authMethod = authMethod;
	}

	/**
	 * Builds the completion event from the network, auth method and accumulator passed to the
	 * constructor, so it carries whatever the states have recorded so far.
	 */
	private void quitLooper()
	{
		OMThemisProbeEvent themisProbeEvent = new OMThemisProbeEvent(probingNetwork, authMethod, accumulator);
		// Shutting down in any state other than idle means the run stopped part way and is
		// reported as ABORTED; shutting down in idle without a DisassociateEvent is reported as
		// FAILED.
		if (super.getCurrentState() != idleState)
		{
			themisProbeEvent.setCompletionType(OMThemisProbeEvent.CompletionType.ABORTED);
		}
		else
		{
			themisProbeEvent.setCompletionType(OMThemisProbeEvent.CompletionType.FAILED);
		}
		EventCenter.getInstance().broadcast(themisProbeEvent);
	}

	private boolean handleDisassociate(DisassociateEvent disassociateEvent)
	{
		sendCompletionEvent = false;
		return true;
	}

	@Override
	protected void createStates()
	{
		idleState = new IdleState(this);
		amIOnState = new AmIOnState(this);
		loginState = new LoggingInState(this);
		disassociateState = new DisassociateState(this);
		doneState = new DoneState(this);
		connectedState = new GisExitState(this);
	}

	@Override
	public com.sollevel.statemachine.State getFinalState()
	{
		return doneState;
	}

	@Override
	public com.sollevel.statemachine.State getInitialState()
	{
		return idleState;
	}

	@Override
	public String getOwnerName()
	{
		return "ThemisProbeSM";
	}

	@Override
	protected void initializeTransitionTable()
	{
		// Each entry names an event class, the state it must arrive in, and the state it leads to;
		// DisassociateEvent only moves from connectedState, and StopProbeEvent returns from
		// disassociateState to idle, which allows another run.
		addTransition(DisassociateEvent.class, connectedState, disassociateState);
		addTransition(StartAmiOnEvent.class, idleState, amIOnState);
		addTransition(StartLoginEvent.class, amIOnState, loginState);
		addTransition(StopProbeEvent.class, disassociateState, idleState);
	}

	public boolean isDisconnectInitiatedByProbe()
	{
		return disconnectInitiatedByProbe;
	}

	public boolean isThemisProbeAborted()
	{
		return themisProbeAborted;
	}

	/**
	 * Returns true for the four probe event classes and false for any other event; only
	 * DisassociateEvent has a side effect here.
	 */
	@Override
	protected boolean onEvent(StateMachineEvent event)
	{
		if (event instanceof StartAmiOnEvent)
		{
		}
		else if (event instanceof StartLoginEvent)
		{
		}
		else if (event instanceof DisassociateEvent)
		{
			return handleDisassociate((DisassociateEvent) event);
		}
		else if (event instanceof StopProbeEvent)
		{

		}
		else
		{
			return false;
		}
		return true;
	}
	
	public void postThemisProbeEvent(ThemisProbeEvent themisProbeEvent)
	{
		// Only LINK_CONNECTED is acted on; every other status is ignored and posts nothing.
		switch(themisProbeEvent.getStatus())
		{
			case LINK_CONNECTED:
				StartAmiOnEvent amIOnEvent = new StartAmiOnEvent((WifiNetwork) themisProbeEvent.getNetwork(), authMethod);
				amIOnEvent.setAccumulator(accumulator);
				// The login start time is recorded before the event is posted, so it comes before
				// any timestamp the AmIOn state adds.
				accumulator.addLeafAccumulator(new LeafAccumulator("loginStartTimeMillis", Long.toString(System.currentTimeMillis())));
				super.postEvent(amIOnEvent);
			break;
		}
	}

	public void setAbortingThemisProbe()
	{
		this.themisProbeAborted = true;
	}
	
	public void setDisconnectInitiatedByProbe(boolean disconnectInitiatedByProbe)
	{
		this.disconnectInitiatedByProbe = disconnectInitiatedByProbe;
	}

	@Override
	public void shutdown()
	{
		// The result is broadcast before the base shutdown runs, while getCurrentState still
		// reports the state the run stopped in.
		if (sendCompletionEvent == true)
		{
			quitLooper();
		}
		super.shutdown();
	}
}
