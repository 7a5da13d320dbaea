package com.sollevel.events;


/**
 * The connection-manager policies were (re)loaded.
 */
public class OMPolicyLoadedEvent extends OMEvent {
}
