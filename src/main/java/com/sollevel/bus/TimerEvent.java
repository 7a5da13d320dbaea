/*
 * Event type that delivers itself to TypedEventListener<TimerEvent> listeners.
 */
package com.sollevel.bus;

public class TimerEvent extends Event
{
	@Override
	protected void dispatchSelf(EventListener listener)
	{
		((TypedEventListener<TimerEvent>)listener).onEvent(this);		
	}
}
