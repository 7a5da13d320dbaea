package com.sollevel.events;
public class OMAppLaunchedEvent extends OMEvent { /*SKELETON*/ }
