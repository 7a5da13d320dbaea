package com.sollevel.events;
public class OMTravelPreferenceHomeCountryRegionsSelectedEvent extends OMEvent { /*SKELETON*/ }
