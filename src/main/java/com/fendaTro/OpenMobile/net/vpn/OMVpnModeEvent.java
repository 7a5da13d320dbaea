package com.fendaTro.OpenMobile.net.vpn;

import com.sollevel.events.OMEvent;

/**
 * The user chose a VPN mode in the VPN settings (1 = on demand on untrusted Wi-Fi, as
 * UserPreferences.getVpnMode reads it); VpnManager2 then checks whether to start the VPN.
 */
public class OMVpnModeEvent extends OMEvent
{
	private final int vpnMode;

	public OMVpnModeEvent(int mode)
	{
		vpnMode = mode;
	}

	public int getVpnMode()
	{
		return vpnMode;
	}
}
