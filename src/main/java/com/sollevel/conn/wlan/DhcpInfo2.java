/*
 * Holds the addresses and lease value of one DHCP result as packed ints. Each getter renders its
 * address through StringUtil2.ipAddressToString on every call, and toString builds a one-line
 * summary from those same getters.
 */
package com.sollevel.conn.wlan;

import com.sollevel.util.AppUtil;
import com.sollevel.util.StringUtil2;

public class DhcpInfo2
{

	int dns1;       // Primary DNS address
	int dns2;       // Secondary DNS address
	int gateway;      // Gateway address
	int ipAddress;    // Our IP address
	int leaseDuration;   // Lease time
	int serverAddress;

	DhcpInfo2(int dns1, int dns2, int gateway, int ipAddress, int leaseDuration, int serverAddress)
	{
		this.dns1 = dns1;
		this.dns2 = dns2;
		this.gateway = gateway;
		this.ipAddress = ipAddress;
		this.leaseDuration = leaseDuration;
		this.serverAddress = serverAddress;
	}

	public String getDns1()
	{
		return StringUtil2.ipAddressToString(dns1);
	}

	public String getDns2()
	{
		return StringUtil2.ipAddressToString(dns2);
	}

	public String getGateway()
	{
		return StringUtil2.ipAddressToString(gateway);
	}

	public String getIpAddress()
	{
		return StringUtil2.ipAddressToString(ipAddress);
	}

	public String getServerAddress()
	{
		return StringUtil2.ipAddressToString(serverAddress);
	}

	@Override
	public String toString()
	{
		String str = "---DHCP Info---"
				+ " dns1:" + getDns1()
				+ " dns2:" + getDns2()
				+ " gateway:" + getGateway()
				+ " ip:" + getIpAddress()
				+ " lease duration:" + leaseDuration
				+ " server:" + getServerAddress();

		return AppUtil.obfuscateParam(str, str, 1,
				true);
	}
}
