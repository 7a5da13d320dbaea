package com.sollevel.conn.wlan.state;

import com.sollevel.jsonlog.connection.ConnectionLog;
import com.sollevel.statemachine.State;
import com.sollevel.statemachine.StateMachine;

/**
 * Marks the link as connected with an IP address. Entry and exit are only logged, after the base class handling has run.
 */
public class LinkConnectedState extends State
{

    public LinkConnectedState(StateMachine sm)
    {
        super("LinkConnectedState", sm);
    }

    @Override
    public void onEnter()
    {
        super.onEnter();
        ConnectionLog.info(ownerName, "Entered LinkConnectedState");
    }

    @Override
    public void onExit()
    {
        super.onExit();
        ConnectionLog.info(ownerName, "Exit LinkConnectedState");
    }
}
