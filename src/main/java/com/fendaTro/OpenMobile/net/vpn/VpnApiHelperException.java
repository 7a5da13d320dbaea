package com.fendaTro.OpenMobile.net.vpn;

/**
 * Thrown by VpnManager when the VPN api is asked for before createVpnApiInstance made one.
 */
public class VpnApiHelperException extends Exception
{
	public VpnApiHelperException(String error)
	{
		super(error);
	}
}
