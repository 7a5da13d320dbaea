package com.sollevel.events;


/**
 * The device finished booting.
 */
public class OMBootCompletedEvent extends OMEvent {
}
