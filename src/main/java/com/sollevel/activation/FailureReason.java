package com.sollevel.activation;

/**
 * Why the Wi-Fi link could not be set up.
 */
public enum FailureReason
{
	FAILED_TO_OBTAIN_IP,
	ASSOCIATION_FAILED,
	WIFI_KEY_INVALID,
	EAP_AUTHENTICATION_FAILURE
}
