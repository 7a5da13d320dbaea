package com.sollevel.events;
public class OMAccountChangeEvent extends OMEvent { /*SKELETON*/ }
