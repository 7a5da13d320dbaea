package com.sollevel.events;
public class OMAcaSuspendedEvent extends OMEvent { /*SKELETON*/ }
