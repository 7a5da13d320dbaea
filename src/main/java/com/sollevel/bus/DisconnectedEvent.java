/*
 * Network event delivered to TypedEventListener<DisconnectedEvent>; its network is always null.
 */
package com.sollevel.bus;

final public class DisconnectedEvent extends NetworkEvent
{
	@Override
	protected void dispatchSelf(EventListener listener) {
		((TypedEventListener<DisconnectedEvent>)listener).onEvent(this);
	}

}
