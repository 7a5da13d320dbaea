package com.sollevel.events;
public class ThemisProbeEvent extends OMEvent { /*SKELETON*/ }
