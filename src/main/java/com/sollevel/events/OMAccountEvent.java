package com.sollevel.events;


/**
 * Base of the account events (account change, credentials checked, domain in the user name)
 * that the app tracker hands to its account analytics helper.
 */
public abstract class OMAccountEvent extends OMEvent {
}
