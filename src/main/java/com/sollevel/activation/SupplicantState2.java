package com.sollevel.activation;

/**
 * Thirteen supplicant state constants, listed alphabetically rather than in lifecycle order.
 */
public enum SupplicantState2 
{
	ASSOCIATED, ASSOCIATING, AUTHENTICATING, COMPLETED, DISCONNECTED, DORMANT, FOUR_WAY_HANDSHAKE, GROUP_HANDSHAKE, INACTIVE, INTERFACE_DISABLED, INVALID, SCANNING, UNINITIALIZED
}
