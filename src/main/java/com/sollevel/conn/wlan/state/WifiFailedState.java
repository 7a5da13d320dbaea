package com.sollevel.conn.wlan.state;

import com.sollevel.conn.wlan.events.LinkDisconnectDoneEvent;
import com.sollevel.conn.wlan.payload.WifiLinkPayload;
import com.sollevel.jsonlog.connection.ConnectionLog;
import com.sollevel.statemachine.State;
import com.sollevel.statemachine.StateMachine;

/**
 * Entered when the link fails (association, key, IP) or drops. The failure has already been
 * passed on to the listener, so the state posts LinkDisconnectDoneEvent for the same network,
 * which takes the Wi-Fi state machine back to idle.
 */
public class WifiFailedState extends State
{

    public WifiFailedState(StateMachine sm)
    {
        super("WifiFailedState", sm);
    }

    @Override
    public void onEnter()
    {
        super.onEnter();
        ConnectionLog.info(ownerName, "Entered WifiFailedState");
        if (getPayload() instanceof WifiLinkPayload) {
            super.postEvent(new LinkDisconnectDoneEvent(((WifiLinkPayload) getPayload()).getWifiNetwork()));
        } else {
            super.postEvent(new LinkDisconnectDoneEvent(null));
        }
    }

    @Override
    public void onExit()
    {
        super.onExit();
        ConnectionLog.info(ownerName, "Exit WifiFailedState");
    }
}
