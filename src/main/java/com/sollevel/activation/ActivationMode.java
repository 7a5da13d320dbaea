package com.sollevel.activation;

/**
 * How the client was activated (recorded with the provisioning logs).
 */
public enum ActivationMode
{
	NONE,
	URL_DRIVEN,
	USER_DRIVEN,
	PIN_PROFILEID,
	WEB_WIZARD,
	EMAIL,
	DEFAULT_ACTIVATE
}
