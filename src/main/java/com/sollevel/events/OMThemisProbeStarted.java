package com.sollevel.events;
public class OMThemisProbeStarted extends OMEvent { /*SKELETON*/ }
