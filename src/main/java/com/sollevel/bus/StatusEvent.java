/*
 * Event type that delivers itself to TypedEventListener<StatusEvent> listeners.
 */
package com.sollevel.bus;

final public class StatusEvent extends Event
{

	@Override
	protected void dispatchSelf(EventListener listener) {
		((TypedEventListener<StatusEvent>)listener).onEvent(this);		
	}

}
