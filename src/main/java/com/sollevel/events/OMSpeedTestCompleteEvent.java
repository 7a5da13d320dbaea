package com.sollevel.events;
public class OMSpeedTestCompleteEvent extends OMEvent { /*SKELETON*/ }
