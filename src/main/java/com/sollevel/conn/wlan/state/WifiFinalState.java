package com.sollevel.conn.wlan.state;

import com.sollevel.jsonlog.connection.ConnectionLog;
import com.sollevel.statemachine.State;
import com.sollevel.statemachine.StateMachine;

/**
 * Final state of the Wi-Fi state machine, entered when the machine exits. Entry and exit are only logged, after the base class handling has run.
 */
public class WifiFinalState extends State
{

    public WifiFinalState(StateMachine sm)
    {
        super("WifiFinalState", sm);
    }

    @Override
    public void onEnter()
    {
        super.onEnter();
        ConnectionLog.info(ownerName, "Entered WifiFinalState");
    }

    @Override
    public void onExit()
    {
        super.onExit();
        ConnectionLog.info(ownerName, "Exit WifiFinalState");
    }
}
