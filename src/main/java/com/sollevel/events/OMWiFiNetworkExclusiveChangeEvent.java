package com.sollevel.events;
public class OMWiFiNetworkExclusiveChangeEvent extends OMEvent { /*SKELETON*/ }
