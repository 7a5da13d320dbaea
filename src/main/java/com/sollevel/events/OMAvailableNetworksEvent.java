package com.sollevel.events;
public class OMAvailableNetworksEvent extends OMEvent { /*SKELETON*/ }
