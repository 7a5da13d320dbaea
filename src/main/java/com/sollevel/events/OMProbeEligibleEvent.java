package com.sollevel.events;
public class OMProbeEligibleEvent extends OMEvent { /*SKELETON*/ }
