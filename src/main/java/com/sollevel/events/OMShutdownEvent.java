package com.sollevel.events;
public class OMShutdownEvent extends OMEvent { /*SKELETON*/ }
