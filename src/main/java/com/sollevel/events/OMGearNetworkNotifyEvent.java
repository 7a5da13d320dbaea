package com.sollevel.events;
public class OMGearNetworkNotifyEvent extends OMEvent { /*SKELETON*/ }
