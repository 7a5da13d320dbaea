package com.sollevel.activation;

/**
 * Where the user's credentials came from.
 */
public enum CredentialType
{
	ACA_MIGRATED,
	AUTO_ASSIGNED,
	MANUAL_ASSIGNED
}
