package com.sollevel.events;
public class OMPreferredNetworkEvent extends OMEvent { /*SKELETON*/ }
