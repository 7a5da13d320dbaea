package com.sollevel.events;
public class OMProfileChangeEvent extends OMEvent { /*SKELETON*/ }
