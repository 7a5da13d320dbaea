package com.sollevel.events;
public class OMPoiUpdateEvent extends OMEvent { /*SKELETON*/ }
