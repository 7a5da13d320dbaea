package com.sollevel.events;
public class OMLocationEvent extends OMEvent { /*SKELETON*/ }
