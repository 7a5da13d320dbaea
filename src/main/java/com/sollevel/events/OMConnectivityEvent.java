package com.sollevel.events;
public class OMConnectivityEvent extends OMEvent { /*SKELETON*/ }
