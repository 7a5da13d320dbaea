/*
 * Event type that delivers itself to TypedEventListener<ResultEvent> listeners.
 */
package com.sollevel.bus;

final public class ResultEvent extends Event
{
	@Override
	protected void dispatchSelf(EventListener listener) {
		((TypedEventListener<ResultEvent>)listener).onEvent(this);
	}

}
