package com.sollevel.events;


/**
 * The user typed a domain into the user-name field (user@domain).
 */
public class OMDomainATUsernameEvent extends OMAccountEvent {
}
