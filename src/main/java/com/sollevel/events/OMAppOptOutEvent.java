package com.sollevel.events;
public class OMAppOptOutEvent extends OMEvent { /*SKELETON*/ }
