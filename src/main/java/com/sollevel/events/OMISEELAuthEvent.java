package com.sollevel.events;
public class OMISEELAuthEvent extends OMEvent { /*SKELETON*/ }
