/*
 * State of the Wi-Fi link state machine after a link has been started; it only logs entry and exit
 * on top of the base State's handling.
 */
package com.sollevel.conn.wlan.state;

import com.sollevel.jsonlog.connection.ConnectionLog;
import com.sollevel.statemachine.State;
import com.sollevel.statemachine.StateMachine;

public class LinkInitiatedState extends State
{

    public LinkInitiatedState(StateMachine sm)
    {
        super("LinkInitiatedState", sm);
    }

    @Override
    public void onEnter()
    {
        super.onEnter();
        ConnectionLog.info(ownerName, "Entered LinkInitiatedState");
    }

    @Override
    public void onExit()
    {
        super.onExit();
        ConnectionLog.info(ownerName, "Exit LinkInitiatedState");
    }
}
