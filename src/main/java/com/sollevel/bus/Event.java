/*
 * Base event whose class name picks listeners and which dispatches itself.
 */
package com.sollevel.bus;

abstract public class Event
{
	protected abstract void dispatchSelf(final EventListener listener);
	
	String getEventName() { return getClass().getName(); }
}
