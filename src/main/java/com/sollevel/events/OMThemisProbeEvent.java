package com.sollevel.events;
public class OMThemisProbeEvent extends OMEvent { /*SKELETON*/ }
