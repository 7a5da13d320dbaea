/*
 * State of the Wi-Fi link state machine while a connection is under way; it adds nothing to the
 * base State except a log line on entry and on exit.
 */
package com.sollevel.conn.wlan.state;

import com.sollevel.jsonlog.connection.ConnectionLog;
import com.sollevel.statemachine.State;
import com.sollevel.statemachine.StateMachine;

public class LinkConnectingState extends State
{

    public LinkConnectingState(StateMachine sm)
    {
        super("LinkConnectingState", sm);
    }

    @Override
    public void onEnter()
    {
        super.onEnter();
        ConnectionLog.info(ownerName, "Entering LinkConnectingState state");

    }

    @Override
    public void onExit()
    {
        super.onExit();
        ConnectionLog.info(ownerName, "Exiting LinkConnectingState state");
    }
}
