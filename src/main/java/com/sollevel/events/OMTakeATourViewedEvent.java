package com.sollevel.events;
public class OMTakeATourViewedEvent extends OMEvent { /*SKELETON*/ }
