/*
 * Callbacks for the start of a VPN session, with a reconnect flag and DNS mode, and for its end,
 * with average rates and round-trip time.
 */
package com.fendatro.smartconnect.vpn.events;

public interface VpnSessionListener
{
	public void reportVPNSessionStart(VpnSessionInfo vpnSessionInfo, boolean reconnected, String dnsMode);
	public void reportVPNSessionEnd(double averageDownloadBitRate, double averageUploadBitRate, 
			double averageRtt);
}
