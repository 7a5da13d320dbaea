package com.sollevel.activation;

/**
 * Which check a connection result comes from.
 */
public enum ErrorDetail
{
	LOGIN_SUCCESS,
	AM_I_ON,
	WALLED_GARDEN
}
