/*
 * VPN protocol constants; OPENVPN is the only value defined here.
 */
package com.sollevel.activation;

public enum VpnProtocol 
{
	OPENVPN
}
