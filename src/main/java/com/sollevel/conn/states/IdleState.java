/*
 * Resting state of the connection machine. On entry it resets the log transaction id and the
 * accumulator helper. If neither a pending connection nor an MDS connection is taken up, it
 * broadcasts that probing is allowed; on exit it always broadcasts that probing is off.
 */
package com.sollevel.conn.states;

import com.sollevel.conn.ConnectionManager;
import com.sollevel.conn.util.ConnectionAccumulatorHelper;
import com.sollevel.bus.EventCenter;
import com.sollevel.events.OMProbeEligibleEvent;
import com.sollevel.jsonlog.connection.ConnectionLog;

/**
 * Idle connection state.
 */
public class IdleState extends BaseConnectionState2 {
    public IdleState(ConnectionManager parentSM) {
        super("IdleState", parentSM);
    }

    @Override
    public void onEnter() {
        super.onEnter();
        ConnectionLog.resetTransactionId();
        ConnectionAccumulatorHelper helper = ConnectionAccumulatorHelper.getInstance(appContext);
        helper.onIdleState();

        // This local, fetched from the singleton, shadows the inherited connectionManager field.
        ConnectionManager connectionManager = ConnectionManager.getInstance(appContext);
        // Short-circuit evaluation means checkAndNotifyMDSConnection runs only when
        // initiatePendingConnection returns false, and the probe event goes out only when both
        // return false.
        if (!connectionManager.initiatePendingConnection() &&
                !connectionManager.checkAndNotifyMDSConnection()) {
	        // send the probe eligibility
	        EventCenter.getInstance().broadcast(new OMProbeEligibleEvent(true));
        }
    }

    @Override
    public void onExit() {
        // The false broadcast goes out on every exit, even when entry never sent true.
        super.onExit();
        // turn off probe eligibility here
        EventCenter.getInstance().broadcast(new OMProbeEligibleEvent(false));
    }
}
