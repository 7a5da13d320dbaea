/*
 * Listener base holding the event name EventManager files it under.
 */
package com.sollevel.bus;

public abstract class EventListener
{
	protected String eventName = "";

	String getEventName() { return eventName; }
}
