package com.sollevel.events;
public class OMUsageLimitEvent extends OMEvent { /*SKELETON*/ }
