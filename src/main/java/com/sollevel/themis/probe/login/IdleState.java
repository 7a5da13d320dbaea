package com.sollevel.themis.probe.login;

import com.sollevel.jsonlog.activation.ActivationLog;
import com.sollevel.statemachine.State;
import com.sollevel.statemachine.StateMachine;

/**
 * Initial state of ThemisProbeStateMachine: no probe step is running. The machine waits here
 * for StartAmiOnEvent and comes back here on StopProbeEvent. Entry and exit are only logged.
 */
public class IdleState extends State
{
	public IdleState(StateMachine sm)
	{
		super("IdleState: ", sm);
	}

	@Override
	public void onEnter()
	{
		super.onEnter();
		ActivationLog.info(ownerName, baseName, "Entered IdleState");
	}

	@Override
	public void onExit()
	{
		super.onExit();
		ActivationLog.info(ownerName, baseName, "Exit IdleState");
	}
}
