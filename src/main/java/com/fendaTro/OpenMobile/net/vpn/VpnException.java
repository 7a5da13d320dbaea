/*
 * Checked exception with a message, declared by VpnApi.launchVpn.
 */
package com.fendaTro.OpenMobile.net.vpn;

public class VpnException extends Exception
{
	public VpnException (String error)
	{
		super(error);
	}
}
