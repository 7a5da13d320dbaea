/*
 * State of the Wi-Fi link state machine while a link is being torn down; entry and exit just defer
 * to the base State, and the only added behavior is on timeout.
 */
package com.sollevel.conn.wlan.state;

import com.sollevel.conn.wlan.WifiNetwork;
import com.sollevel.conn.wlan.payload.WifiLinkPayload;
import com.sollevel.conn.wlan.events.LinkDisconnectedEvent;
import com.sollevel.jsonlog.connection.ConnectionLog;
import com.sollevel.statemachine.State;
import com.sollevel.statemachine.StateMachine;

/*
 * On timeout a disconnected event is posted for the payload's Wi-Fi network.
 */
public class LinkDisconnectingState extends State
{

    public LinkDisconnectingState(StateMachine sm)
    {
        super("LinkDisconnectingState", sm);
    }

    @Override
    public void onEnter()
    {
        super.onEnter();
    }

    @Override
    public void onExit()
    {
        super.onExit();
    }

    @Override
    public void onTimeout()
    {
        super.onTimeout();
        ConnectionLog.error(ownerName, "timeout for LinkDisconnectingState state, posting Disconnected");
        // The cast assumes the payload on this state is a WifiLinkPayload; its network is reused
        // for the posted event so the machine sees the same network.
        WifiNetwork wifiNetwork = ((WifiLinkPayload) super.getPayload()).getWifiNetwork();
        super.postEvent(new LinkDisconnectedEvent(wifiNetwork));
    }
}
