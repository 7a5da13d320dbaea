package com.sollevel.conn.wlan.state;

import com.sollevel.jsonlog.connection.ConnectionLog;
import com.sollevel.statemachine.State;
import com.sollevel.statemachine.StateMachine;

/**
 * Marks the link as associated and waiting on DHCP. Entry and exit are only logged, after the base class handling has run.
 */
public class ObtainIpState extends State
{

    public ObtainIpState(StateMachine sm)
    {
        super("ObtainIpState", sm);
    }

    @Override
    public void onEnter()
    {
        super.onEnter();
        ConnectionLog.info(ownerName, "Entered ObtainIpState");
    }

    @Override
    public void onExit()
    {
        super.onExit();
        ConnectionLog.info(ownerName, "Exit ObtainIpState");
    }
}
