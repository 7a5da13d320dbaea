package com.sollevel.events;
public class OMConnectivityCheckEvent extends OMEvent { /*SKELETON*/ }
