/*
 * Carries the AmIOn outcome to the states that follow: besides the probed network and auth method
 * kept by ProbePayload, it holds the raw HTTP response and the AmIOnResponse built from the
 * checked entry, both fixed once constructed.
 */
package com.sollevel.themis.probe.payload;

import com.sollevel.activation.AuthMethod;
import com.sollevel.conn.result.AmIOnResponse;
import com.sollevel.conn.wlan.WifiNetwork;
import com.sollevel.http2.HttpResponse2;

/**
 * Class encapsulating payload information ThemisProbeSM states representing various amion specifics.
 * 
 */
public class AmIOnPayload extends ProbePayload
{
	private final AmIOnResponse amIOnResult;
	private final HttpResponse2 amIOnResponse;

	public AmIOnPayload(WifiNetwork probingNetwork, AuthMethod auth, HttpResponse2 response2,
		AmIOnResponse result)
	{
		super(probingNetwork, auth);
		amIOnResponse = response2;
		amIOnResult = result;
	}

	public HttpResponse2 getAmIOnResponse()
	{
		return amIOnResponse;
	}

	public AmIOnResponse getAmIOnResult()
	{
		return amIOnResult;
	}
}
