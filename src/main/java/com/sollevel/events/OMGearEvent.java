package com.sollevel.events;


/**
 * Base of the wearable (Gear) events reported to analytics.
 */
public abstract class OMGearEvent extends OMEvent {
}
