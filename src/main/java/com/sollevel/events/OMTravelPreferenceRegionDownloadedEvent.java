package com.sollevel.events;
public class OMTravelPreferenceRegionDownloadedEvent extends OMEvent { /*SKELETON*/ }
