package com.sollevel.events;
public class OMUsageLimitReachedEvent extends OMEvent { /*SKELETON*/ }
