package com.sollevel.events;
public class OMPoiGeofenceEvent extends OMEvent { /*SKELETON*/ }
