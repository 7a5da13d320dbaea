package com.sollevel.events;
public class FlightInfoAvailableEvent extends OMEvent { /*SKELETON*/ }
