package com.sollevel.events;
public class OMScreenEvent extends OMEvent { /*SKELETON*/ }
