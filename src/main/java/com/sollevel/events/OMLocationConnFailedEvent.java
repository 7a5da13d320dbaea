package com.sollevel.events;
public class OMLocationConnFailedEvent extends OMEvent { /*SKELETON*/ }
