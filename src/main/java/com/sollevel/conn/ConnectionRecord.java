/*
 * Holds the network type of one connection, fixed at construction, together with the time it was
 * created and a status that can be changed later.
 */
package com.sollevel.conn;

import com.sollevel.activation.ConnectionStatus;
import com.sollevel.activation.NetworkType;

public class ConnectionRecord 
{
    protected final NetworkType networkType;
    protected long creationTime;
    protected ConnectionStatus connectionStatus;
    
    public ConnectionRecord(NetworkType nwType) 
    {
        networkType = nwType;
        // Wall-clock milliseconds at construction; connectionStatus stays null until
        // setConnectionStatus is called.
        creationTime = System.currentTimeMillis();
    }
    
    public ConnectionStatus getConnectionStatus() 
    {
        return connectionStatus;
    }
    
    public long getCreationTime() 
    {
        return creationTime;
    }
    
    public final NetworkType getNetworkType() 
    {
        return networkType;
    }
    
    public void setConnectionStatus(ConnectionStatus cs) 
    {
        connectionStatus = cs;
    }

}
