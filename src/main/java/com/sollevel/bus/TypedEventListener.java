/*
 * Listener for a single event class, keyed by that class's fully qualified name.
 */
package com.sollevel.bus;

abstract public class TypedEventListener<T extends Event> extends EventListener
{
	public TypedEventListener(Class<T> eventClass) { eventName = eventClass.getName(); }
	
	public abstract void onEvent(final T event);
}
