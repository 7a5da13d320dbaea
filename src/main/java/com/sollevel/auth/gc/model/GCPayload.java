/*
 * Holds state-machine data: a poll URL fixed at construction, plus a GIS message and a
 * dynamic-password flag that are set later. Until their setters are called, the message is null
 * and the flag is false.
 */
package com.sollevel.auth.gc.model;

import com.sollevel.auth.gis.message.GisMessage;
import com.sollevel.statemachine.StateMachineData;

public class GCPayload extends StateMachineData
{
	private final String pollURL;
	private GisMessage gisMessage;
	private boolean dynPassword;

	public GCPayload(String pollURL)
	{
		this.pollURL = pollURL;
	}

	public GisMessage getGISMessage()
	{
		return gisMessage;
	}

	public String getPollURL()
	{
		return pollURL;
	}

	public boolean hasDynPassword()
	{
		return dynPassword;
	}

	public void setGISMessage(GisMessage gisMessage)
	{
		this.gisMessage = gisMessage;
	}

	public void setHasDynPassword(boolean hasDynPassword)
	{
		this.dynPassword = hasDynPassword;
	}
}
