package com.sollevel.events;


/**
 * Base of the usage-limit events reported to analytics.
 */
public abstract class OMUsageLimitEvent extends OMEvent {
}
