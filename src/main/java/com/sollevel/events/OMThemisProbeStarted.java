package com.sollevel.events;


/**
 * A Themis probe started.
 */
public class OMThemisProbeStarted extends OMEvent {
}
