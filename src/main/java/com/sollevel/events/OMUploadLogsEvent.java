package com.sollevel.events;


/**
 * Collected logs are ready to be uploaded.
 */
public class OMUploadLogsEvent extends OMEvent {
}
