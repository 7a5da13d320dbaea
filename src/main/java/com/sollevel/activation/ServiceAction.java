package com.sollevel.activation;

/**
 * Defines the values returned from session evaluation
 */
public enum ServiceAction 
{
	Uninitialized,			// status not yet determined
	/**
	 * DoNothing is an explicit result, distinct from the undetermined Uninitialized.
	 */
	DoNothing,
	ConnectAction,
	DisconnectAction,
	NotifyAction,
	UpdateAction,
	DeactivateAction
}
