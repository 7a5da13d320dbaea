package com.sollevel.events;


/**
 * Time to write a heartbeat record.
 */
public class OMHeartBeatRecordEvent extends OMEvent {
}
