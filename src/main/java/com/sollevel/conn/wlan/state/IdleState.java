package com.sollevel.conn.wlan.state;

import com.sollevel.jsonlog.connection.ConnectionLog;
import com.sollevel.statemachine.State;
import com.sollevel.statemachine.StateMachine;

/**
 * Wi-Fi link is idle: no association is in progress. Entry and exit are only logged, after the base class handling has run.
 */
public class IdleState extends State
{

    public IdleState(StateMachine sm)
    {
        super("IdleState", sm);
    }

    @Override
    public void onEnter()
    {
        super.onEnter();
        ConnectionLog.info(ownerName, "Entered IdleState");
    }

    @Override
    public void onExit()
    {
        super.onExit();
        ConnectionLog.info(ownerName, "Exit IdleState");
    }
}
