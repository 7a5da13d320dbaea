/*
 * Network event delivered to TypedEventListener<ConnectedEvent>; its network is always null.
 */
package com.sollevel.bus;

public class ConnectedEvent extends NetworkEvent
{

	@Override
	protected void dispatchSelf(EventListener listener) {
		((TypedEventListener<ConnectedEvent>)listener).onEvent(this);
	}

}
