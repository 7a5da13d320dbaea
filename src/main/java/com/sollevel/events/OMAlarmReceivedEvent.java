package com.sollevel.events;


/**
 * A notification alarm went off.
 */
public class OMAlarmReceivedEvent extends OMEvent {
}
