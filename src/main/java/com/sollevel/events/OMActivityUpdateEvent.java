package com.sollevel.events;
public class OMActivityUpdateEvent extends OMEvent { /*SKELETON*/ }
