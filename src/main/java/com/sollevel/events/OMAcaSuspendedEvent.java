package com.sollevel.events;


/**
 * The ACA registration check found the device suspended.
 */
public class OMAcaSuspendedEvent extends OMEvent {
}
