package com.sollevel.events;
public class OMGearPairedEvent extends OMEvent { /*SKELETON*/ }
