/*
 * Implements the transport interface for devices below API level 21 without calling the system: it
 * keeps no state and ignores the ConnectivityManager it is given.
 */
package com.sollevel.conn;

import android.annotation.SuppressLint;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import com.sollevel.activation.NetworkTransport;

/**
 * No-op network transport for API levels lower than 21.
 *
 */
@SuppressLint("NewApi")
public class LegacyNetworkTransport implements NetworkTransportHelper.NetworkTransport
{
    protected static String TAG = "OM.NetworkTransportManager";

    LegacyNetworkTransport(ConnectivityManager connectivityManager)
    {
    }

    @Override
    public boolean bindProcessToNetwork() {
        // Reports success so that callers carry on as if the binding had worked.
        return true;
    }

    @Override
    public boolean evaluate(boolean evaluation) {
        return false;
    }

    @Override
    public NetworkCapabilities getNetworkCapabilities() {
        return null;
    }

    @Override
    public Network getTransportNetwork() {
        // never have network on version lower than 21
        return null;
    }


    @Override
    public NetworkTransportHelper.NetworkRequestState requestNetwork(NetworkTransport requestType) {
        // Every request is answered with NOT_REQUESTED, and nothing is submitted to the system.
        return NetworkTransportHelper.NetworkRequestState.NOT_REQUESTED;
    }
}
