package com.sollevel.events;
public class OMManualNetworkChangeEvent extends OMEvent { /*SKELETON*/ }
