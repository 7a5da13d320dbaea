package com.sollevel.events;
public class OMConnectionAnalyticsBaseEvent extends OMEvent { /*SKELETON*/ }
