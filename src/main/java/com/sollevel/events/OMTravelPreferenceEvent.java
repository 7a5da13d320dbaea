package com.sollevel.events;
public class OMTravelPreferenceEvent extends OMEvent { /*SKELETON*/ }
