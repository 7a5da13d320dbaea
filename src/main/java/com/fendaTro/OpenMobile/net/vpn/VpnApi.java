/*
 * Contract for a VPN backend: set up, launch, drop, and query connection state.
 */
package com.fendaTro.OpenMobile.net.vpn;

import android.content.Context;

public interface VpnApi
{
	boolean initialize(Context ctx);
	void uninitialize();
	void disconnectVpn();
	void launchVpn() throws VpnException;
	boolean isConnected();
	boolean isConnecting();
	String getDetailStatus();
}
