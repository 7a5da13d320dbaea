package com.sollevel.conn.states;

import com.sollevel.conn.ConnectionManager;
import com.sollevel.conn.util.ConnectionAccumulatorHelper;
import com.sollevel.jsonlog.connection.ConnectionLog;

/**
 * Final state of the connection state machine; left when the machine exits, which saves the
 * active connection accumulator.
 */
public class FinalState extends BaseConnectionState2 {

	public FinalState(ConnectionManager parentSM) {
		super("FinalState", parentSM);
	}

	@Override
	public void onExit() {
		super.onExit();
		ConnectionLog.info(ownerName, "exiting connection state machine");
		ConnectionAccumulatorHelper.getInstance(appContext).onIdleState();
	}
}
