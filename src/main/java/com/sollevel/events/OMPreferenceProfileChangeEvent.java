package com.sollevel.events;


/**
 * The active preference profile changed.
 */
public class OMPreferenceProfileChangeEvent extends OMEvent {
}
