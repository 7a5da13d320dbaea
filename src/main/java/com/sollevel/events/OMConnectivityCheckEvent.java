package com.sollevel.events;


/**
 * A connectivity check was requested.
 */
public class OMConnectivityCheckEvent extends OMEvent {
}
