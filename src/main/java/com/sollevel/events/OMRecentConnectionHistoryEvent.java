package com.sollevel.events;
public class OMRecentConnectionHistoryEvent extends OMEvent { /*SKELETON*/ }
