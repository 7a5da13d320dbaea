package com.sollevel.events;
public class DeviceMovingEvent extends OMEvent { /*SKELETON*/ }
