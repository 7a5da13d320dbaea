package com.sollevel.events;
public class OMPreferenceProfileChangeEvent extends OMEvent { /*SKELETON*/ }
