package com.sollevel.conn;

import android.net.Network;

/**
 * Holds the Android Network of a requested transport (Wi-Fi or cellular) once it is available.
 */
public class NetworkHandle
{
    private final Network network;

    public NetworkHandle(Network network)
    {
        this.network = network;
    }

    public Network getNetwork()
    {
        return network;
    }

    @Override
    public String toString()
    {
        return String.valueOf(network);
    }
}
