package com.sollevel.events;


/**
 * The app locale changed; locale-dependent configuration is reloaded.
 */
public class OMLocaleEvent extends OMEvent {
}
