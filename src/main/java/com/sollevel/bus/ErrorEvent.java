/*
 * Event type that delivers itself to TypedEventListener<ErrorEvent> listeners.
 */
package com.sollevel.bus;

final public class ErrorEvent extends Event
{
	@Override
	protected void dispatchSelf(EventListener listener) {
		((TypedEventListener<ErrorEvent>)listener).onEvent(this);
	}

}
