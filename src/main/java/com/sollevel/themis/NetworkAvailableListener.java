package com.sollevel.themis;

import android.net.Network;

/**
 * Told when a requested network (the cellular network ThemisNetworkTransportHelper asks for) is
 * available, so pending requests can be sent over it.
 */
public interface NetworkAvailableListener
{
    void OnNetworkAvailable(Network network);
}
