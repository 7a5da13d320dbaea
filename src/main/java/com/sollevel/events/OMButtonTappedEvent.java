package com.sollevel.events;
public class OMButtonTappedEvent extends OMEvent { /*SKELETON*/ }
