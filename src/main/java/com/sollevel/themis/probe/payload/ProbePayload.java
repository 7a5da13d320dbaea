package com.sollevel.themis.probe.payload;

import com.sollevel.activation.AuthMethod;
import com.sollevel.conn.wlan.WifiNetwork;
import com.sollevel.statemachine.StateMachineData;

/**
 * Payload of the ThemisProbeSM events: the network being probed and the auth method used on it.
 */
public class ProbePayload extends StateMachineData
{
	private final WifiNetwork probingNetwork;
	private final AuthMethod authMethod;

	public ProbePayload(WifiNetwork probingNetwork, AuthMethod authMethod)
	{
		this.probingNetwork = probingNetwork;
		this.authMethod = authMethod;
	}

	public WifiNetwork getProbingNetwork()
	{
		return probingNetwork;
	}

	public AuthMethod getAuthMethod()
	{
		return authMethod;
	}
}
