/*
 * Immutable record of a Wi-Fi connection still to be made: the target network, how the connection
 * was triggered and whether a geofence should be created for it.
 */
package com.sollevel.conn;

import com.sollevel.conn.wlan.WifiNetwork;
import com.sollevel.activation.ConnectionSource;

class PendingConnectionRequest
{

    private final ConnectionSource connectionMode;
    private final WifiNetwork network;
    private final boolean createGeofence;

    PendingConnectionRequest(WifiNetwork nw, ConnectionSource mode, boolean create)
    {
        this.connectionMode = mode;
        this.network = nw;
        this.createGeofence = create;
    }

    public ConnectionSource getConnectionMode()
    {
        return connectionMode;
    }

    public WifiNetwork getNetwork()
    {
        return network;
    }

    public boolean shouldCreateGeofence()
    {
        return createGeofence;
    }

    @Override
    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        // Only the network is included, and it must be non-null or this throws
        // NullPointerException.
        sb.append("Pending connection request info: ").append(network.toString());
        return sb.toString();

    }
}
