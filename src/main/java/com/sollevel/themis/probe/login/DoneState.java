package com.sollevel.themis.probe.login;

import com.sollevel.jsonlog.activation.ActivationLog;
import com.sollevel.statemachine.State;
import com.sollevel.statemachine.StateMachine;

/**
 * Final state of ThemisProbeStateMachine; reaching it makes the state machine exit. Entry and
 * exit are only logged.
 */
public class DoneState extends State
{
	public DoneState(StateMachine sm)
	{
		super("DoneState: ", sm);
	}

	@Override
	public void onEnter()
	{
		super.onEnter();
		ActivationLog.info(ownerName, baseName, "Entered DoneState");
	}

	@Override
	public void onExit()
	{
		super.onExit();
		ActivationLog.info(ownerName, baseName, "Exit DoneState");
	}
}
