/*
 * Holds the name, host, source and provider of a VPN session; each is set once by the constructor
 * and read through getters. VpnSource takes one of two values, APP or OTHER.
 */
package com.fendatro.smartconnect.vpn.events;

public class VpnSessionInfo
{
	private String vpnName;
	private String host;
	private VpnSource vpnSource;
	private String provider;

	public VpnSessionInfo(String vpnName, String host, VpnSource vpnSource, String provider)
	{
		this.vpnName = vpnName;
		this.host = host;
		this.vpnSource = vpnSource;
		this.provider = provider;
	}

	public String getHost()
	{
		return host;
	}

	public String getProvider() {
		return provider;
	}

	public String getVpnName()
	{
		return vpnName;
	} 

	public VpnSource getVpnSource()
	{
		return vpnSource;
	}

	public enum VpnSource
	{
		APP, OTHER
	}
}
