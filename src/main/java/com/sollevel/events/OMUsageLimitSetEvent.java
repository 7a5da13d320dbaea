package com.sollevel.events;
public class OMUsageLimitSetEvent extends OMEvent { /*SKELETON*/ }
