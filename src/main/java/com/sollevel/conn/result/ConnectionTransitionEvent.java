package com.sollevel.conn.result;

import com.sollevel.conn.wlan.WifiNetwork;
import com.sollevel.activation.ConnectionSource;

/**
 * This class is used to signal a connection transition.
 */
public class ConnectionTransitionEvent extends ConnectionResult2
{

    /**
     * Carries no data of its own; the type alone marks the transition.
     */
    public ConnectionTransitionEvent(ConnectionSource source, WifiNetwork network)
    {
        super(source, network);
    }
}
