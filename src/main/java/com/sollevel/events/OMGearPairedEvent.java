package com.sollevel.events;


/**
 * A wearable was paired.
 */
public class OMGearPairedEvent extends OMGearEvent {
}
