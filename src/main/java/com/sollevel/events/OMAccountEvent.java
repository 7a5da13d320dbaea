package com.sollevel.events;
public class OMAccountEvent extends OMEvent { /*SKELETON*/ }
