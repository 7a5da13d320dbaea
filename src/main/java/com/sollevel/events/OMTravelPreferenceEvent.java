package com.sollevel.events;


/**
 * Base of the travel-preference events reported to analytics.
 */
public abstract class OMTravelPreferenceEvent extends OMEvent {
}
