package com.sollevel.events;
public class OMVisibleWifiNetworksEvent extends OMEvent { /*SKELETON*/ }
