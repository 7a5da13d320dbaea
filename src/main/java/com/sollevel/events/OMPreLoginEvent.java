package com.sollevel.events;
public class OMPreLoginEvent extends OMEvent { /*SKELETON*/ }
