package com.sollevel.events;
public class OMUpdateNetworkEvent extends OMEvent { /*SKELETON*/ }
