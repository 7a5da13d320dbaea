package com.sollevel.events;


/**
 * Base of the events that TrackerService hands to the connection analytics handler.
 */
public abstract class OMConnectionAnalyticsBaseEvent extends OMEvent {
}
