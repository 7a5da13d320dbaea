package com.sollevel.events;
public class OMConnectionEvent extends OMEvent { /*SKELETON*/ }
