/*
 * Event carrying a WifiNetwork; the no-argument constructor, used by ConnectedEvent and
 * DisconnectedEvent, leaves it null.
 */
package com.sollevel.bus;

import com.sollevel.conn.wlan.WifiNetwork;

abstract public class NetworkEvent extends Event
{
	private WifiNetwork network;

	protected NetworkEvent()
	{
	}

	protected NetworkEvent(WifiNetwork network)
	{
		this.network = network;
	}
	
	public WifiNetwork getNetwork()
	{
		return network;
	}

}
