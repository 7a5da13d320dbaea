package com.sollevel.events;
public class OMTransportAvailableEvent extends OMEvent { /*SKELETON*/ }
