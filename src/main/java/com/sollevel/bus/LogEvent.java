/*
 * Event type that delivers itself to TypedEventListener<LogEvent> listeners.
 */
package com.sollevel.bus;

final public class LogEvent extends Event
{
	@Override
	protected void dispatchSelf(EventListener listener) {
		((TypedEventListener<LogEvent>)listener).onEvent(this);
	}

}
