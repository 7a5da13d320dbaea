package com.sollevel.events;


/**
 * The user opened the authentication-failure notification.
 */
public class OMUserNotifiedEvent extends OMEvent {
}
