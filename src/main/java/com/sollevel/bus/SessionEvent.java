/*
 * Event type that delivers itself to TypedEventListener<SessionEvent> listeners.
 */
package com.sollevel.bus;

final public class SessionEvent extends Event
{
	@Override
	protected void dispatchSelf(EventListener listener) {
		((TypedEventListener<SessionEvent>)listener).onEvent(this);
	}
}
