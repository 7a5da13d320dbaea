/*
 * Event type that delivers itself to TypedEventListener<ServiceEvent> listeners.
 */
package com.sollevel.bus;

public class ServiceEvent extends Event
{
	@Override
	protected void dispatchSelf(EventListener listener)
	{
		((TypedEventListener<ServiceEvent>)listener).onEvent(this);		
	}
}
