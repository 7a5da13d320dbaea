/*
 * Event type that delivers itself to TypedEventListener<BasicEvent> listeners.
 */
package com.sollevel.bus;

public class BasicEvent extends Event
{
	@Override
	protected void dispatchSelf(EventListener listener)
	{
		((TypedEventListener<BasicEvent>)listener).onEvent(this);		
	}

}
