package com.sollevel.events;
public class OMLoginEvent extends OMEvent { /*SKELETON*/ }
