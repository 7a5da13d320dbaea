package com.sollevel.auth.fhis.payload;

import com.sollevel.statemachine.StateMachineData;

/**
 * This is the payload that will be posted to States in FHIS state machine
 *
 */
public class NetworkPayload extends StateMachineData
{
	private String ssid;
	private String bssid;
	
	/**
	 * Network identity for the lookup; LookupState copies ssid and bssid from this in onEnter.
	 */
	public NetworkPayload (String ssid, String bssid)
	{
	    this.ssid = ssid;
        this.bssid = bssid;
	}
	
	public String getBssid()
	{
	    return bssid;
	}
	
	public String getSsid()
	{
	    return ssid;
	}


}
