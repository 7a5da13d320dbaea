package com.sollevel.events;


/**
 * The mobile-data usage limit was reached.
 */
public class OMUsageLimitReachedEvent extends OMUsageLimitEvent {
}
