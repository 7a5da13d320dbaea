package com.sollevel.events;
public class OMGearNetworkConnectEvent extends OMEvent { /*SKELETON*/ }
