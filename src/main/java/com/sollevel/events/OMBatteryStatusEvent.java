package com.sollevel.events;
public class OMBatteryStatusEvent extends OMEvent { /*SKELETON*/ }
