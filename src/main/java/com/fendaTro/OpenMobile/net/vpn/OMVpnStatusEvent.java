/*
 * Event carrying a VPN status and a detail string, exposing the detail through getDetailStatus.
 */
package com.fendaTro.OpenMobile.net.vpn;

import com.sollevel.events.OMEvent;

public class OMVpnStatusEvent extends OMEvent
{
	private String status;
	private String detailStatus;
	
	public OMVpnStatusEvent(String newStatus, String newDetailStatus)
	{
		status = newStatus;
		detailStatus = newDetailStatus;
	}
	
	public String getDetailStatus()
	{
		return detailStatus;
	}
}
