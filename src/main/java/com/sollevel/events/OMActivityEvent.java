package com.sollevel.events;
public class OMActivityEvent extends OMEvent { /*SKELETON*/ }
