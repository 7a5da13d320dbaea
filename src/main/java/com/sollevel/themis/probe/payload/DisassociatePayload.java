package com.sollevel.themis.probe.payload;

import com.sollevel.activation.AuthMethod;
import com.sollevel.conn.wlan.WifiNetwork;

/**
 * Payload of DisassociateEvent: whether a successful probe is to be broadcast before the
 * network is dropped, and the probe session id that broadcast carries.
 */
public class DisassociatePayload extends ProbePayload
{
	private final boolean sendThemisDone;
	private final String sessionId;

	public DisassociatePayload(WifiNetwork probingNetwork, AuthMethod authMethod,
		boolean probeSuccess, String sessionId)
	{
		super(probingNetwork, authMethod);
		this.sendThemisDone = probeSuccess;
		this.sessionId = sessionId;
	}

	public boolean getIsSendThemisDone()
	{
		return sendThemisDone;
	}

	public String getSessionId()
	{
		return sessionId;
	}
}
