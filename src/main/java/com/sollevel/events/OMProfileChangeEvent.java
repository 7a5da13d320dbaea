package com.sollevel.events;


/**
 * The profile changed.
 */
public class OMProfileChangeEvent extends OMEvent {
}
