package com.sollevel.events;
public class OMLocationRequestEvent extends OMEvent { /*SKELETON*/ }
