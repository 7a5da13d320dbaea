package com.sollevel.events;
public class OMAuthCheckedEvent extends OMEvent { /*SKELETON*/ }
