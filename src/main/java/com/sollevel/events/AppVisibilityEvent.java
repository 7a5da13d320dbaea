package com.sollevel.events;
public class AppVisibilityEvent extends OMEvent { /*SKELETON*/ }
