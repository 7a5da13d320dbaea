package com.sollevel.bus;

public class AlertEvent extends NetworkEvent
{
	/**
	 * The listener must be registered for AlertEvent, or the call throws ClassCastException.
	 */
	@Override
	protected void dispatchSelf(EventListener listener) {
		((TypedEventListener<AlertEvent>)listener).onEvent(this);
	}
}
