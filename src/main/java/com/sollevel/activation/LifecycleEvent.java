package com.sollevel.activation;

/**
 * Defines the lifecycle events
 */
public enum LifecycleEvent {
		
	Undefined,					//startup value
		
	/**
	 * Blank lines group app and activation events, connection outcomes, then limit and account
	 * events.
	 */
	OnAppFirstLaunch,
	OnAppStartup,
	OnActivation,
	OnPreConnect,
	
	OnConnected,
	OnDisconnected,
	OnConnectionFailure,
	
	OnSessionLimitReached,
	OnAccountChanged
}
