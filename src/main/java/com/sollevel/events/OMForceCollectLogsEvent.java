package com.sollevel.events;
public class OMForceCollectLogsEvent extends OMEvent { /*SKELETON*/ }
